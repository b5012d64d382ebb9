package com.fentatro.search

import com.fentatro.core.Range
import io.lorvivel.core.GeneFeature

/** Where the gene features lie in a sequence. */
interface Partitioning {
    /** Range of a non-composite feature, or null when one of its points is not known. */
    fun getRange(feature: GeneFeature): Range?

    /** Ranges of the feature's regions in order, or null when one of its points is not known. */
    fun getRanges(feature: GeneFeature): List<Range>?
}
