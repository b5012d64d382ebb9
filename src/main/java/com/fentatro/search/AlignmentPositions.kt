package com.fentatro.search

import io.lorvivel.core.GeneFeature
import io.lorvivel.core.ReferencePoint

object AlignmentPositions {
    /** Finds [point] in a gene's reference points. */
    class PointLocator(val point: ReferencePoint) {
        /** Position of [point] counted from the start of [feature], see [Partitioning.getRelativePosition]. */
        fun locate(partitioning: Partitioning, feature: GeneFeature): Int = partitioning.getRelativePosition(feature, point)
    }
}
