package com.fentatro.search

import com.fentatro.core.Range
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.ReferencePoint

/** Where the gene features lie in a sequence. */
interface Partitioning {
    /** Range of a non-composite feature, or null when one of its points is not known. */
    fun getRange(feature: GeneFeature): Range?

    /** Ranges of the feature's regions in order, or null when one of its points is not known. */
    fun getRanges(feature: GeneFeature): List<Range>?

    /**
     * Position of [point] counted from the start of [feature] with its regions joined, or -1 when a
     * point is not known, [point] is null or lies outside the feature (its end counts as inside).
     */
    fun getRelativePosition(feature: GeneFeature, point: ReferencePoint?): Int {
        val position = getRange(GeneFeature(point ?: return -1, point))?.lower ?: return -1
        var offset = 0
        for (range in getRanges(feature) ?: return -1) {
            if (position >= range.lower && position <= range.upper) return offset + position - range.lower
            offset += range.length()
        }
        return -1
    }
}
