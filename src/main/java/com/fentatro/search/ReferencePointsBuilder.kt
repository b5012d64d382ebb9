package com.fentatro.search

import io.lorvivel.core.BasicReferencePoint
import io.lorvivel.core.ReferencePoint
import io.lorvivel.core.ReferencePoints

/** Collects anchor positions; a point given with an offset sets its basic point that far before. */
class ReferencePointsBuilder {
    private val points = IntArray(BasicReferencePoint.entries.size) { -1 }

    fun add(point: ReferencePoint, position: Int) {
        val basic = position - point.offset
        val index = point.basicPoint.index
        require(points[index] < 0 || points[index] == basic) { "Conflicting positions for $point" }
        points[index] = basic
    }

    fun build() = ReferencePoints(points)
}
