/*
 * Finds how far a motif reaches into a sequence from one end so that end can be trimmed.
 * createMatcher walks the sequence from the attached end alongside the motif, summing score and
 * weight from the motif costs. It emits a hit at each mismatch and at the end of the walk, but
 * only once the scan has reached a bound position. searchModes lists the modes createMatcher
 * accepts, and trimRange widens a range by the motif length.
 */
package com.fentatro.qc

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side
import kotlin.math.max
import kotlin.math.min

data class PTrimmableMotif<S : Sequence<S>>(
    val motif: Motif<S>,
    private val trimmingSide: Side,
    private val tagBoundaries: List<TagBoundary>
) : SequenceNumberProvider<S> {
    private val bitScore = motif.pattern.matchBitScore()

    override val tokens: List<TagBoundary>
        get() = tagBoundaries

    override val weight: Double
        get() = bitScore

    /**
     * Besides MatchWholeRange, adds the one attached mode createMatcher accepts for this side,
     * e.g. LeftAttached for Right trimming.
     */
    override val searchModes: Set<SearchMode>
        get() {
            val common = setOf(SearchMode.MatchWholeRange)
            return common + when (trimmingSide) {
                Side.Right -> setOf(SearchMode.LeftAttached)
                Side.Left -> setOf(SearchMode.RightAttached)
            }
        }

    override val priority: Int
        get() = 20

    override fun createMatcher(context: SearchContext<S>): MatchSource<S> {
        return when (context.searchMode) {
            SearchMode.FreeSearch ->
                throw IllegalStateException("Free search is not supported by trimmable motif pattern.")
            SearchMode.LeftAttached, SearchMode.RightAttached, SearchMode.MatchWholeRange -> {
                // Attachment on the trimming side itself is rejected, e.g. Right trimming with
                // RightAttached.
                if (
                    trimmingSide == Side.Right && context.searchMode == SearchMode.RightAttached
                    || trimmingSide == Side.Left && context.searchMode == SearchMode.LeftAttached
                ) {
                    throw IllegalStateException(
                        "Unsupported combination of trimming side and pattern seqrch mode: "
                                + "$trimmingSide and ${context.searchMode}"
                    )
                }
                val start: Int
                val end: Int
                val i0: Int
                val step: Int
                val iStart: Int

                // end is exclusive, and hits wait until i reaches i0. With start 10, range.upper
                // 20 and a 4-long motif, end is 14, so positions 10 to 13 meet motif positions 0
                // to 3.
                if (trimmingSide == Side.Right) {
                    start = context.start()
                    end = min(context.range.upper, start + motif.pattern.size())
                    i0 = context.range.lower
                    if (i0 > end)
                        return EmptySearchHits()
                    step = 1
                    iStart = 0
                } else {
                    // Mirror image of the Right case: with end() 20, bounds.lower 0 and a 4-long
                    // motif, end is 15 and positions 19 down to 16 meet motif positions 3 down to
                    // 0.
                    start = context.end() - 1
                    end = max(context.bounds.lower, context.end() - motif.pattern.size()) - 1
                    i0 = context.bounds.upper - 1
                    if (i0 < end)
                        return EmptySearchHits()
                    step = -1
                    iStart = motif.pattern.size() - 1
                }

                var weight = 0.0
                var score = 0.0
                var i = start
                var i1 = iStart
                var atBound = start == i0
                var finished = false

                // The lambdas read i, weight and score at the moment they are called. Right gives
                // Range(context.start(), i), and Left gives the span from i + 1 up to
                // context.end().
                val onFinish = when (trimmingSide) {
                    Side.Right -> {
                        {
                            val trimmedRange = Range(context.start(), i)
                            MatchHit(trimmedRange, weight, score)
                        }
                    }
                    else -> {
                        {
                            val trimmedRange = Range(minOf(i + 1, context.end()), context.end())
                            MatchHit(trimmedRange, weight, score)
                        }
                    }
                }

                // Each call resumes the scan over the motif and returns the next hit, or null when exhausted
                MultipleMatcher {
                    // After finishing, or while weight exceeds context.maxWeight, calls return
                    // null.
                    if (finished || weight > context.maxWeight) return@MultipleMatcher null
                    while (true) {
                        if (i == end) {
                            finished = true
                            return@MultipleMatcher if (atBound) onFinish() else null
                        } else if (weight > context.maxWeight) {
                            return@MultipleMatcher null
                        }
                        val nucCode = context.sequence.codeAt(i)
                        var result: MatchHit? = null
                        // At a mismatch the hit is built before weight and score change, so it
                        // ends before the mismatch and excludes its cost. Then weight gains
                        // costs[i1] minus cost(i1), score gains cost(i1), and the walk continues.
                        score += if (!motif.pattern.allows(nucCode, i1)) {
                            result = onFinish()
                            weight += motif.costs[i1] - motif.cost(i1)
                            motif.cost(i1)
                        } else {
                            // Wildcard codes are priced by costArray at the larger of the
                            // position's allowed basic code count and the wildcard's b, minus one.
                            if (nucCode < motif.pattern.alphabet.basicSize()) {
                                motif.costs[i1]
                            } else {
                                val wildcard = motif.pattern.alphabet.codeToWildcard(nucCode).b
                                val numbers = max(motif.pattern.allowedBasicCodes(i1), wildcard)
                                motif.pattern.costArray[numbers - 1]
                            }
                        }
                        i += step
                        i1 += step
                        if (i == i0) atBound = true
                        // A mismatch hit found before i0 is reached is dropped.
                        if (result != null && atBound) {
                            return@MultipleMatcher result
                        }
                    }
                    return@MultipleMatcher null
                }
            }
        }
    }

    /**
     * Widens the lower end for Right and the upper end for Left by the motif size, then intersects
     * the result with Range(0, limit).
     */
    override fun trimRange(range: Range, side: Side, limit: Int): Range =
        when (side) {
            Side.Right -> Range(range.lower - motif.pattern.size(), range.upper)
            Side.Left -> Range(range.lower, range.upper + motif.pattern.size())
        }.intersectionWithTouch(Range(0, limit))
}
