/*
 * Matches a motif anchored at one edge of the search range whose far end may be cut short.
 * createMatcher sets up a cursor over target and motif positions that runs forward for right
 * trimming and backward for left trimming. The returned matcher's closure keeps that cursor, the
 * spent budget, the bit score and the finished and border flags between calls, so each call
 * resumes the scan where the last one stopped. Mismatches before the range border only add cost;
 * after the border, a mismatch or the end of the scan yields a match.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side
import kotlin.math.max
import kotlin.math.min

internal data class TrimmableMotif<S : Sequence<S>>(
    val motif: Motif2<S>,
    private val trimmingSide: Side,
    override val tagBoundaries: List<TagBoundary>,
) : SearchPattern<S> {
    override val matchBitScore: Double =
        motif.pattern.matchBitScore()

    /**
     * A motif trimmed on the right must start at the left edge, hence LeftAttached, and the
     * reverse holds for left trimming.
     */
    override val searchModes: Set<SearchMode> get() =
        setOf(SearchMode.MatchWholeRange) +
                when (trimmingSide) {
                    Side.Left -> setOf(SearchMode.RightAttached)
                    Side.Right -> setOf(SearchMode.LeftAttached)
                }

    override val priority: Int get() =
        20

    override fun createMatcher(request: SearchRequest<S>): Matcher<S> {
        when (request.mode) {
            SearchMode.FreeSearch -> throw IllegalStateException("Free search is not supported by trimmable motif pattern.")
            SearchMode.LeftAttached, SearchMode.RightAttached, SearchMode.MatchWholeRange -> {}
        }
        if (trimmingSide == Side.Right && request.mode == SearchMode.RightAttached ||
            trimmingSide == Side.Left && request.mode == SearchMode.LeftAttached
        )
            throw IllegalStateException("Unsupported combination of trimming side and pattern seqrch mode: $trimmingSide and ${request.mode}")
        var cPos: Int
        var cPosEnd: Int
        var pPos: Int
        var step: Int
        // query position at which the range border is reached
        val borderPos: Int
        if (trimmingSide == Side.Right) {
            //pattern, then fill with wildcard
            //iterating over query (first sequence) up to lengths and sequence size
            cPos = request.leftEdgePosition
            // The scan stops at the motif's end or at the last allowed right edge, whichever comes
            // first: left edge 10, motif size 5 and right edge range [12, 20) give cPosEnd 15 and
            // borderPos 12, while a range starting at 16 makes the matcher empty.
            cPosEnd = min(request.rightEdgeRange.upper, cPos + motif.pattern.size())
            borderPos = request.rightEdgeRange.lower
            if (request.rightEdgeRange.lower > cPosEnd)
                return EmptySequenceProvider()
            pPos = 0
            step = 1
        } else {
            //fill with wildcard, then pattern
            //pattern position runs backwards
            cPos = request.rightEdgePosition - 1
            // Here cPosEnd is exclusive going downward: right edge 20, motif size 5 and left edge
            // range [8, 18) give cPosEnd 14 and borderPos 17, so positions 19 down to 15 are read.
            cPosEnd = max(request.leftEdgeRange.lower, request.rightEdgePosition - motif.pattern.size()) - 1
            borderPos = request.leftEdgeRange.upper - 1
            if (request.leftEdgeRange.upper - 1 < cPosEnd)
                return EmptySequenceProvider()
            pPos = motif.pattern.size() - 1
            step = -1
        }
        var budget = 0.0
        var bitScore = 0.0
        var finished = false
        var borderTouched = cPos == borderPos
        val findMatch = when (trimmingSide) {
            Side.Right -> {
                {
                    // The range ends, exclusively, at the current cursor, so a match taken at a
                    // mismatch stops just before the mismatching position.
                    Match(
                        Range(request.leftEdgePosition, cPos),
                        budget,
                        bitScore
                    )
                }
            }

            else -> {
                {
                    Match(
                        Range(min(cPos + 1, request.rightEdgePosition), request.rightEdgePosition),
                        budget,
                        bitScore
                    )
                }
            }
        }.let { doFindMatch ->
            val handleBoundary = {
                finished = true
                if (borderTouched)
                    doFindMatch()
                else null
            }
            fun(): Match? {
                if (finished || budget > request.bitsBudget)
                    return null
                while (true) {
                    // Reaching the end of the scan finishes the matcher for good and yields the
                    // match up to cPosEnd only if the border was touched.
                    if (cPos == cPosEnd)
                        return handleBoundary()
                    var match: Match? = null
                    if (budget > request.bitsBudget)
                        return null
                    val query = request.target.codeAt(cPos)
                    if (!motif.pattern.allows(query, pPos)) {
                        // The candidate is built before this position's cost is added, so it
                        // covers only the positions already scanned and their score.
                        match = doFindMatch()
                        budget += motif.costs[pPos] - motif.bitScoreAt(pPos)
                        bitScore += motif.bitScoreAt(pPos)
                    } else {
                        // Basic letters add the motif's cost at this position; wildcard letters
                        // index costArray by the larger of the pattern's allowed basic codes and
                        // the wildcard's basic size.
                        bitScore += if (query < motif.pattern.alphabet.basicSize())
                            motif.costs[pPos]
                        else
                            motif.pattern.costArray[max(
                                motif.pattern.allowedBasicCodes(pPos),
                                motif.pattern.alphabet.codeToWildcard(query).basicSize
                            ) - 1]
                    }

                    cPos += step
                    pPos += step
                    if (cPos == borderPos) borderTouched = true
                    // The flag is tested after stepping, so a mismatch candidate is returned only
                    // once the border is reached; earlier candidates are dropped while their cost
                    // stays in budget.
                    if (match != null && borderTouched)
                        return match
                }
            }
        }
        return MultipleMatcher {
            findMatch()
        }
    }

    /**
     * Widens the range by the motif size away from the given side and clips it to the sequence:
     * [3, 5), size 4, side Left and length 6 give [3, 9) clipped to [0, 6).
     */
    override fun nextEdgeRange(range: Range, side: Side, length: Int): Range? = when (side) {
        Side.Left -> Range(range.lower, range.upper + motif.pattern.size())
        Side.Right -> Range(range.lower - motif.pattern.size(), range.upper)
    }.intersectionWithTouch(Range(0, length))

    override fun toString(): String =
        "PTrimmableMotif(motif=$motif, trimmingSide=$trimmingSide, tagBoundaries=$tagBoundaries)"

}
