/*
 * Matches a run of target positions that all fit one nucleotide wildcard, with a length inside
 * lengthRange and each unfitting position costing mismatchCost against the request's bit budget.
 * The attached modes grow the run from the fixed edge one position at a time. They lazily yield a
 * candidate ending just before each mismatch, plus one reaching the scan limit. Whole-range mode
 * scores the given range once. The nextEdgeRange method shifts an edge range by the allowed
 * lengths.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side
import kotlin.math.max
import kotlin.math.min

data class PRepeatedWildcard<S : Sequence<S>>(
    val wildcard: NucleotideCodeInfo,

    private val requireExactMatch: Boolean,

    val mismatchCost: Double,

    val lengthRange: MinMaxRange,

    override val tagBoundaries: List<TagBoundary>,

    ) : SearchPattern<S> {

    override val matchBitScore: Double = 0.0
    override val priority: Int = 10

    override val searchModes: Set<SearchMode> = setOf(
        SearchMode.LeftAttached,
        SearchMode.RightAttached,
        SearchMode.MatchWholeRange)

    override fun createMatcher(request: SearchRequest<S>): Matcher<S> {
        return when (request.mode) {
            SearchMode.FreeSearch -> error("Free search is not supported by repeated pattern.")
            SearchMode.LeftAttached, SearchMode.RightAttached -> {

                // endPosition: where scanning stops (maximal length);
                // minEndPosition: where the minimal length is reached
                var position: Int
                val endPosition: Int
                val minEndPosition: Int
                val increment: Int
                if (request.mode == SearchMode.LeftAttached) {
                    position = request.leftEdgePosition
                    // Example: leftEdgePosition 10, lengths 2..5 and rightEdgeRange 11..20 give
                    // endPosition min(20, 15) = 15 and minEndPosition max(11, 12) = 12, so
                    // positions 10 to 14 are scanned and candidates span 2 to 5 positions.
                    endPosition = lengthRange.max?.let { min(request.rightEdgeRange.upper, position + it) }
                        ?: request.rightEdgeRange.upper
                    minEndPosition = max(request.rightEdgeRange.lower, position + lengthRange.min)
                    if (minEndPosition > endPosition)
                        return EmptySequenceProvider()

                    increment = 1
                } else {
                    // Scanning runs leftwards from the last position before the right edge, so
                    // both limits are shifted down by one; example: rightEdgePosition 20, lengths
                    // 2..5 and leftEdgeRange 5..19 give position 19, endPosition max(5, 15) - 1 =
                    // 14 and minEndPosition min(18, 17) = 17, so 19 down to 15 is scanned.
                    position = request.rightEdgePosition - 1
                    endPosition = (lengthRange.max
                        ?.let { max(request.leftEdgeRange.lower, request.rightEdgePosition - it) }
                        ?: request.leftEdgeRange.lower) - 1
                    minEndPosition = min(request.leftEdgeRange.upper - 1, position - lengthRange.min)
                    // The comparison is reversed because positions decrease; an empty provider
                    // means no allowed length fits the edge range.
                    if (minEndPosition < endPosition)
                        return EmptySequenceProvider()

                    increment = -1
                }

                // With exact matching the budget is zero, so the first mismatch still yields the
                // run before it, and the next call stops once the added mismatch cost exceeds
                // zero.
                val budgetLeft = if (requireExactMatch) 0.0 else request.bitsBudget
                var partialColor = 0.0
                var positionToColor = 0.0
                // set once the scan has arrived at endPosition
                var finished = false
                // This is true at once when the minimal length is zero and the edge range allows
                // it, so the empty run can be yielded.
                var reachedEnd = position == minEndPosition

                // Both lambdas read position and the running totals when invoked, so a match built
                // at a mismatch covers only the positions before it and excludes that position's
                // cost and colour.
                val endOfWordsFunction = {
                    Match(Range(request.leftEdgePosition, position), partialColor, positionToColor)
                }
                val endOfMotifFunction = {
                    Match(Range(position + 1, request.rightEdgePosition), partialColor, positionToColor)
                }

                val nextMatchFunction = if (request.mode == SearchMode.LeftAttached)
                    endOfWordsFunction
                else
                    endOfMotifFunction

                val alphabet = request.target.alphabet
                val table = CostTable.wildcardCosts(alphabet)
                val basicColor = table[wildcard.basic - 1]

                // Each call resumes the shared scan state and returns the next candidate, so
                // successive matches grow longer and never cost less; null ends the sequence once
                // the limit is reached or the budget is exceeded.
                MultipleMatcher({
                    if (finished || partialColor > budgetLeft) {
                        null
                    } else {
                        var potentialMatch: Match? = null
                        while (true) {
                            if (partialColor > budgetLeft) {
                                return@MultipleMatcher null
                            }
                            if (position == endPosition) {
                                finished = true
                                potentialMatch = if (reachedEnd) nextMatchFunction() else null
                                break
                            }
                            potentialMatch = null
                            val code = request.target.codeAt(position)
                            if (!wildcard.supports(code)) {
                                potentialMatch = nextMatchFunction()
                                partialColor += mismatchCost
                                positionToColor += basicColor - mismatchCost
                            } else if (code < alphabet.basicSize()) {
                                positionToColor += basicColor
                            } else {
                                // A target wildcard that fits takes the table entry for the larger
                                // of wildcard.basic and the target code's basicSize, minus one for
                                // zero-based indexing.
                                positionToColor += table[max(
                                    wildcard.basic,
                                    alphabet.codeToWildcard(code).basicSize
                                ) - 1]
                            }
                            position += increment
                            // A candidate ends before the position just left, so it counts only if
                            // the minimal length was reached before this step.
                            if (potentialMatch != null && reachedEnd)
                                break
                            if (position == minEndPosition)
                                reachedEnd = true
                        }
                        potentialMatch
                    }
                })
            }
            SearchMode.MatchWholeRange -> {
                val size = request.toRange().length()
                // Rejects the range up front when its length lies outside lengthRange; a missing
                // max means no upper limit.
                if (size < lengthRange.min || lengthRange.max?.let { size > it } == true)
                    return EmptySequenceProvider()
                var partialColor = 0.0
                var positionToColor = 0.0
                val budgetLeft = if (requireExactMatch) 0.0 else request.bitsBudget
                val alphabet = request.target.alphabet
                val table = CostTable.wildcardCosts(alphabet)
                val basicColor = table[wildcard.basic - 1]
                var position = request.leftEdgePosition
                val endPosition = request.rightEdgePosition
                while (position < endPosition) {
                    val code = request.target.codeAt(position)
                    if (!wildcard.supports(code)) {
                        partialColor += mismatchCost
                        if (partialColor > budgetLeft)
                            return EmptySequenceProvider<S>()
                        positionToColor += basicColor - mismatchCost
                    } else if (code < alphabet.basicSize()) {
                        positionToColor += basicColor
                    } else {
                        positionToColor += table[max(wildcard.basic, alphabet.codeToWildcard(code).basicSize) - 1]
                    }
                    position++
                }
                SingletonMatcher(
                    Match(
                        request.toRange(),
                        partialColor,
                        positionToColor
                    )
                )
            }
        }
    }

    /**
     * Given where one edge of the pattern may lie, this returns where its other edge may lie,
     * clipped to the target; example: Left with range 3..4, lengths 2..5 and length 100 gives
     * 5..9, and without a max the far bound becomes length.
     */
    override fun nextEdgeRange(range: Range, side: Side, length: Int): Range? = when (side) {
        Side.Left -> Range(range.lower + lengthRange.min, range.upper + (lengthRange.max ?: length))
            .intersectionWithTouch(Range(0, length))
        Side.Right -> Range(range.lower - (lengthRange.max ?: length), range.upper - lengthRange.min)
            .intersectionWithTouch(Range(0, length))
    }
}
