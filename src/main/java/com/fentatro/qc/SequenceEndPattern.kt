/*
 * Matches the end of the sequence as a zero-length hit after its last symbol, with zero cost and
 * score, in every search mode.
 */
package com.fentatro.qc

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side

data class SequenceEndPattern<S : Sequence<S>>(
    private val tagBoundaries: List<TagBoundary>
) : SequenceNumberProvider<S> {
    override val tokens: List<TagBoundary>
        get() = tagBoundaries

    private val supportedModes get() = DefaultMarker.supportedModes
    override fun getSearchModes() = supportedModes

    override val weight: Double get() = 0.0
    override val priority get() = 100

    override fun createMatcher(fs: SearchContext<S>): MatchSource<S> {
        // The sequence length is the end boundary, so a 10-symbol sequence gives the hit Range(10,
        // 10) when both the left and right ranges contain boundary 10.
        val al = fs.sequence.size()
        return if (fs.leftRange.containsBoundary(al) && fs.rightRange.containsBoundary(al))
            SingleMatch(MatchHit(Range(al, al), 0.0, 0.0))
        else EmptySearchHits()
    }

    /**
     * Trimming uses the passed seqLength rather than a sequence, and collapses any range that
     * reaches the end to that single point.
     */
    override fun trimRange(searchRange: Range, side: Side, seqLength: Int): Range =
        searchRange.intersectionWithTouch(Range(seqLength, seqLength))

    override fun toString() = "PSequenceEnd(tagBoundaries=$tagBoundaries)"

    companion object DefaultMarker {
        val supportedModes: Set<SearchMode> = setOf(
            SearchMode.LeftAttached, SearchMode.RightAttached,
            SearchMode.MatchWholeRange, SearchMode.FreeSearch
        )
    }
}
