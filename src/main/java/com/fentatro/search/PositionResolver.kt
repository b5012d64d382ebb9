package com.fentatro.search

import io.lorvivel.core.GeneFeature

/** Finds a position in an exported record for a gene feature. */
interface PositionResolver {
    fun resolvePosition(rec: FeatureRecord, f: GeneFeature): Int?
}
