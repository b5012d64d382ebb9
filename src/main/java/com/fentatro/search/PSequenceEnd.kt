/*
 * Search pattern for the end of the target sequence. It matches only the empty range at
 * target.size(), with zero score, and when it is given an edge range it narrows that range to the
 * same point.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side

data class PSequenceEnd<S : Sequence<S>>(override val tagBoundaries: List<TagBoundary>) : SearchPattern<S> {

    override val searchModes: Set<SearchMode>
        get() = Companion.supportedModes

    override val matchBitScore: Double
        get() = 0.0

    override val priority: Int
        get() = 100

    /**
     * The zero-length match is produced only if the end position lies in both the left and the
     * right edge ranges of the request. Otherwise an empty provider is returned.
     */
    override fun createMatcher(request: SearchRequest<S>): Matcher<S> {
        val target = request.target
        val position = target.size()
        return if (request.leftEdgeRange.containsBoundary(position) && request.rightEdgeRange.containsBoundary(position))
            SingletonMatcher(
                Match(
                    Range(position, position),
                    0.0, 0.0
                )
            )
        else
            EmptySequenceProvider()
    }

    override fun nextEdgeRange(range: Range, side: Side, position: Int): Range? =
        range.intersectionWithTouch(Range(position, position))

    companion object {
        private val supportedModes = setOf(
            SearchMode.LeftAttached,
            SearchMode.RightAttached,
            SearchMode.MatchWholeRange,
            SearchMode.FreeSearch
        )
    }
}
