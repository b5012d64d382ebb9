package com.fentatro.search

/** A tree node already placed: a clone (by dataset and id), or a found ancestor (null id). */
data class CloneOrFoundAncestor(val datasetId: Int?, val cloneId: Int?, val mutations: PartInCDR3Base)
