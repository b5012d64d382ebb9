package com.fentatro.search

import com.fentatro.core.Range

/** Checks and reads of search hits ([MatchDescriptor]). */
object HitUtils {
    /** Checks that the element matches of [hit] follow each other along the sequence without overlap. */
    @JvmStatic
    fun checkHit(hit: MatchDescriptor) {
        hit.entries.zipWithNext().forEach { (left, right) ->
            check(left.range.upper <= right.range.lower) { "Overlapping matches in hit: $left, $right" }
        }
    }

    /** Range the [tag] covers in the sequence [hit] was found in. */
    @JvmStatic
    fun tagRange(hit: MatchDescriptor, tag: SearchTagRangeInfo): Range = MatchDescriptor.Helpers.rangeOf(hit, tag)
}
