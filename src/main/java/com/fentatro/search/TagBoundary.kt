/*
 * Orders named tag boundaries, placing non-negative positions before negative ones, and resolves a
 * position, possibly counted from the end, to an index in a range.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.mitool.pattern.syntax.Side

data class TagBoundary(val name: String, val side: Side, val position: Int) : Comparable<TagBoundary> {
    fun compareBoundaries(p: TagBoundary): Int {
        // negative indices go last
        val signOrder = (if (p.position < 0) -1 else 1) compareTo (if (position < 0) -1 else 1)
        if (signOrder != 0)
            return signOrder
        // Within one sign the order is numeric, so -3 comes before -1.
        if (position compareTo p.position != 0)
            return position compareTo p.position
        if (side compareTo p.side != 0)
            return side compareTo p.side
        // Names are ignored, so boundaries that differ only by name compare as equal.
        return 0
    }

    override fun compareTo(other: TagBoundary) = compareBoundaries(other)

    companion object {
        fun withPosition(p: TagBoundary, newPosition: Int) = TagBoundary(p.name, p.side, newPosition)

        fun checkSorted(tagBoundaries: List<TagBoundary>) {
            tagBoundaries.drop(1).forEachIndexed { i, boundary ->
                check(tagBoundaries[i].compareBoundaries(boundary) <= 0) {
                    "Unsorted boundaries."
                }
            }
        }

        // Turns a position counted from the end into a distance from that end: -1 gives 0 and -3
        // gives 2.
        private fun Int.toIndex() = if (this < 0) -1 - this else this

        /**
         * Resolves position (possibly counted from the other end) into index in some given [range]
         */
        fun resolvePosition(range: Range, positionInRange: Int): Int {
            if (range.length() < positionInRange.toIndex())
                throw IllegalArgumentException()
            // Counting from the end, -1 maps to upper; for lower 10 and upper 20, position -2
            // gives 19 and position 3 gives 13.
            return if (positionInRange < 0)
                range.upper + positionInRange + 1
            else
                range.lower + positionInRange
        }
    }
}
