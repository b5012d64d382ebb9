/*
 * Searches a target for a fixed-length sequence motif using a substitution-only Bitap matcher that
 * scores hits in bits. createMatcher bounds the candidate start positions with the request's edge
 * ranges and runs one Bitap search over that window. It then either checks the first hit against
 * the whole range or exposes the hits as a lazy stream, and any hit costing more than the
 * request's bit budget is discarded. nextEdgeRange shifts an edge range by the motif length and
 * clips it to the target.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side
import kotlin.math.ceil
import kotlin.math.min

public data class MotifPattern<S : Sequence<S>>(
    public val motif: Motif2<S>,
    override val tagBoundaries: List<TagBoundary>
) : SearchPattern<S> {
    override val matchBitScore: Double = motif.sequenceMotif.matchBitScore()

    /**
     * Built once per pattern and shared by every matcher this pattern creates.
     */
    private val bitapPattern =
        motif.sequenceMotif.toBitapPattern(motif.bitapParameter)

    override val priority: Int
        get() = 50

    override fun createMatcher(request: SearchRequest<S>): Matcher<S> {
        when (request.mode) {
            SearchMode.MatchWholeRange, SearchMode.FreeSearch -> {
                // In whole-range mode only a range exactly one motif long can match, because every
                // hit spans exactly the motif size.
                if (request.mode == SearchMode.MatchWholeRange &&
                    request.wholeRange.length() != motif.sequenceMotif.size()
                ) {
                    return EmptySequenceProvider()
                }
                // The window comes from both edge ranges offset by the motif size, and if they
                // neither overlap nor touch, the matcher yields nothing.
                val range =
                    request.leftEdgeRange
                        .offset(0, motif.sequenceMotif.size())
                        .intersectionWithTouch(request.rightEdgeRange.offset(-motif.sequenceMotif.size(), 0))
                        ?: return EmptySequenceProvider()
                // The substitution limit is the bit budget divided by the average mismatch
                // penalty, rounded up and capped by settings. For example, a budget of 10 and a
                // penalty of 3 give ceil(3.33)=4, and min(4, 7)=4.
                val h = ScoredBitapMatcher(
                    bitapPattern.substitutionOnlyMatcherFirst(
                        min(
                            ceil(request.bitsBudget / bitapPattern.averageMismatchPenalty).toInt(),
                            request.settings.maxBitapSubstitutions
                        ),
                        request.target,
                        range.lower,
                        range.upper
                    )
                )
                return when (request.mode) {
                    SearchMode.MatchWholeRange -> {
                        // Only the first hit is examined, and it counts only if it starts at the
                        // whole range's start and fits the budget.
                        val position = h.findNext()
                        when {
                            position == request.wholeRangeFrom && h.bitScoreCost <= request.bitsBudget ->
                                SingletonMatcher(Match(request.wholeRange, h.bitScoreCost, h.bitScore))
                            else -> EmptySequenceProvider()
                        }
                    }
                    // Each match() call resumes the same matcher h, so hits arrive in findNext
                    // order and each is returned once.
                    SearchMode.FreeSearch -> MultipleMatcher {
                        // skip hits that exceed the bit score budget
                        var position: Int
                        do {
                            position = h.findNext()
                        } while (position != -1 && h.bitScoreCost > request.bitsBudget)
                        // A position of -1 from findNext means the search is exhausted, and from
                        // then on match() returns null.
                        when {
                            position == -1 -> null
                            else -> Match(
                                Range(position, position + motif.sequenceMotif.size()), h.bitScoreCost, h.bitScore
                            )
                        }
                    }
                    else -> throw IllegalStateException()
                }
            }
            else -> throw IllegalStateException("Search mode not supported: ${request.mode}")
        }
    }

    /**
     * The left side moves the range forward by the motif size and the right side moves it back;
     * the result is clipped to the target and may be null.
     */
    override fun nextEdgeRange(range: Range, side: Side, targetLength: Int): Range? = when (side) {
        Side.Left -> range.move(motif.sequenceMotif.size()).intersectionWithTouch(Range(0, targetLength))
        Side.Right -> range.move(-motif.sequenceMotif.size()).intersectionWithTouch(Range(0, targetLength))
    }

    override val searchModes: Set<SearchMode>
        get() = supportedModes

    override fun toString(): String = "PMotif(motif=$motif, tagBoundaries=$tagBoundaries)"

    public companion object {
        /**
         * createMatcher throws for any mode outside this set.
         */
        private val supportedModes = setOf<SearchMode>(SearchMode.FreeSearch, SearchMode.MatchWholeRange)
    }
}
