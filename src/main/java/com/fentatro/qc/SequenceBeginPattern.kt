/*
 * Matches the start of the sequence as a zero-length hit at position 0, with zero cost and score,
 * in every search mode.
 */
package com.fentatro.qc

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side

data class SequenceBeginPattern<S : Sequence<S>>(
    private val tagBoundaries: List<TagBoundary>
) : SequenceNumberProvider<S> {
    override val tokens: List<TagBoundary>
        get() = tagBoundaries

    private val supportedModes get() = DefaultMarker.supportedModes
    override fun getSearchModes() = supportedModes

    override val weight = 0.0
    override val priority get() = 100

    override fun createMatcher(fs: SearchContext<S>): MatchSource<S> =
        if (fs.leftRange.containsBoundary(0) && fs.rightRange.containsBoundary(0))
            SingleMatch(MatchHit(Range(0, 0), 0.0, 0.0))
        else EmptySearchHits()

    /**
     * Whichever side is trimmed, the range collapses to the single point 0 when it reaches it.
     */
    override fun trimRange(searchRange: Range, side: Side, seqLength: Int): Range =
        searchRange.intersectionWithTouch(Range(0, 0))

    override fun toString() = "PSequenceBegin(tagBoundaries=$tagBoundaries)"

    companion object DefaultMarker {
        val supportedModes: Set<SearchMode> = setOf(
            SearchMode.LeftAttached, SearchMode.RightAttached,
            SearchMode.MatchWholeRange, SearchMode.FreeSearch
        )
    }
}
