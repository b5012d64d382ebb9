/*
 * Describes one matching call on a target, with each edge given as a range. An empty range marks a
 * fixed edge, and its position is the range's lower bound. The search mode decides which edges
 * must be fixed.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode

data class SearchRequest<S : Sequence<S>> internal constructor(
    val target: S,
    val leftEdgeRange: Range,
    val rightEdgeRange: Range,
    val mode: SearchMode,
    val settings: MatcherSettings,
    val bitsBudget: Double,
) {
    /**
     * Attached edges must be fixed: MatchWholeRange needs both, LeftAttached needs the left one,
     * RightAttached needs the right one; FreeSearch accepts any ranges.
     */
    init {
        when (mode) {
            SearchMode.MatchWholeRange ->
                require(leftEdgeRange.isEmpty() && rightEdgeRange.isEmpty()) { "Only non-flexible positions are allowed for both edges in MatchWholeRange mode." }
            SearchMode.LeftAttached ->
                require(leftEdgeRange.isEmpty()) { "Only non-flexible position is allowed for the left edge in LeftAttached mode." }
            SearchMode.RightAttached ->
                require(rightEdgeRange.isEmpty()) { "Only non-flexible position is allowed for the right edge in RightAttached mode." }
            SearchMode.FreeSearch ->
                Unit
        }
    }

    val leftEdgePosition
        get() = if (!leftEdgeRange.isEmpty()) error("Left edge positions is flexible.") else leftEdgeRange.lower !!

    val rightEdgePosition
        get() = if (!rightEdgeRange.isEmpty()) error("Right edge positions is flexible.") else rightEdgeRange.lower !!

    /**
     * Throws unless both edges are fixed.
     */
    fun toRange() = Range(leftEdgePosition, rightEdgePosition)

}
