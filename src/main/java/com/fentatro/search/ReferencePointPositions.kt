/*
 * Lists the reference points that have a position, each mapped to it, in a map sorted by reference
 * point.
 */
package com.fentatro.search

import io.lorvivel.core.ReferencePoint
import io.lorvivel.core.ReferencePoints
import java.util.SortedMap
import java.util.TreeMap

object ReferencePointPositions {
    fun positionsOf(points: ReferencePoints): SortedMap<ReferencePoint, Long> {
        val seq = (0..<points.pointsCount()).asSequence().map {
            points.referencePointFromIndex(it)
        }.filter {
            // Points with negative positions are dropped, so positions 10, -1, 25 give two
            // entries.
            points.getPosition(it) >= 0
        }
        val map = TreeMap<ReferencePoint, Long>()
        for (point in seq) {
            map.put(point, points.getPosition(point).toLong())
        }
        return map
    }

}
