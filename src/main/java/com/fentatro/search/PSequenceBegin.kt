/*
 * Zero-length anchor for the start of the target that matches only the empty range at position 0,
 * with zero cost and colour, in every search mode.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side

data class PSequenceBegin<S : Sequence<S>>(
    override val tagBoundaries: List<TagBoundary>,
) : SearchPattern<S> {

    override val matchBitScore: Double = 0.0
    override val priority: Int = 100

    override val searchModes: Set<SearchMode> =
        setOf(SearchMode.LeftAttached,
            SearchMode.RightAttached, SearchMode.MatchWholeRange, SearchMode.FreeSearch)

    /**
     * Yields the single match only when both edge ranges pass containsBoundary(0), and yields
     * nothing otherwise.
     */
    override fun createMatcher(request: SearchRequest<S>): Matcher<S> =
        if (request.leftEdgeRange.containsBoundary(0) &&
            request.rightEdgeRange.containsBoundary(0)) {
            SingletonMatcher(
                Match(
                    Range(0, 0),
                    0.0,
                    0.0
                )
            )
        } else EmptySequenceProvider()

    /**
     * Narrows any edge range to position 0, since both edges of this pattern sit there.
     */
    override fun nextEdgeRange(range: Range, side: Side, length: Int): Range? =
        range.intersectionWithTouch(Range(0, 0))
}
