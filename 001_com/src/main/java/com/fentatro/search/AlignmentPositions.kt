package com.fentatro.search

import io.lorvivel.core.GeneFeature
import io.lorvivel.core.ReferencePoint

object AlignmentPositions {
    /** Finds [point] in a gene's reference points. */
    class PointLocator(val point: ReferencePoint) {
        /**
         * Position of [point] counted from the start of [feature] with its regions joined, or -1 when
         * a point is not known or [point] lies outside the feature (its end counts as inside).
         */
        fun locate(partitioning: Partitioning, feature: GeneFeature): Int {
            val position = partitioning.getRange(GeneFeature(point, point))?.lower ?: return -1
            var offset = 0
            for (range in partitioning.getRanges(feature) ?: return -1) {
                if (position >= range.lower && position <= range.upper) return offset + position - range.lower
                offset += range.length()
            }
            return -1
        }
    }
}
