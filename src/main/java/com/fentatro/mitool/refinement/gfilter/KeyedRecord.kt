package com.fentatro.mitool.refinement.gfilter

/** A record the post-filters work on: grouped by keys, weighted by [weight]. */
interface KeyedRecord {
    val weight: Double
}
