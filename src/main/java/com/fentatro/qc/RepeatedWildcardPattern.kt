package com.fentatro.qc

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side
import kotlin.math.max
import kotlin.math.min

/**
 * Matches a run of symbols covered by wildcard, with its length bounded by lengthRange. Each
 * symbol outside the wildcard costs mismatchCost, and requireExactMatch cuts the error budget to
 * zero.
 */
data class RepeatedWildcardPattern<S : Sequence<S>>(
    private val wildcard: WildcardSpec,
    private val requireExactMatch: Boolean,
    private val mismatchCost: Double,
    private val lengthRange: LengthBounds,
    private val tagBoundaries: List<TagBoundary>
) : SequenceNumberProvider<S> {
    override val tokens: List<TagBoundary>
        get() = tagBoundaries

    private val supportedModes get() = DefaultMarker.supportedModes
    private val bitScore = 0.0

    override val weight get() = bitScore
    override val priority get() = 10
    override fun getSearchModes() = supportedModes

    override fun createMatcher(
        fs: SearchContext<S>
    ): MatchSource<S> = when (fs.mode) {
        SearchMode.FreeSearch -> error("Free search is not supported by repeated pattern.")
        SearchMode.LeftAttached, SearchMode.RightAttached -> {
            val (start, lastBoundary, maxBoundary, direction) =
                if (fs.mode == SearchMode.LeftAttached) {
                    // Normal range, left boundary is from the side of the beginning of the sequence
                    // RIGHT boundary is RIGHT boundary of search range ...
                    // However if maximum sequence length is specified by user, ...
                    // ... restrict it further ...
                    val max = if (lengthRange.max == null) fs.rightRange.upper else
                        min(
                            fs.rightRange.upper,
                            fs.start() + lengthRange.max
                        )
                    // Left boundary depends on the search mode and sequence length constraints
                    // so do it accordingly
                    val min = max(fs.rightRange.lower, fs.start() + lengthRange.min)

                    // There is no search space, quitting
                    if (min > max)
                        return EmptySearchHits()
                    // For example, start 10 with lengths 2..5 and rightRange [0, 100] gives min 12
                    // and max 15, so the hit ends examined run from 12 to 15.
                    listOf(
                        fs.start(), // starting position
                        min, // left boundary
                        max, // right boundary
                        1 // step
                    )
                } else {
                    // At this moment (mode = RightAttached) left boundary is from the side
                    // of the beginning of a sequence
                    // Starting position is the end of the range - 1
                    val start = fs.end() - 1
                    // Left boundary is LEFT boundary of search range ...
                    // However if maximum sequence length is specified by user, ...
                    // ... restrict it further ...
                    val min = if (lengthRange.max == null) fs.leftRange.lower else
                        max(
                            fs.leftRange.lower,
                            fs.end() - lengthRange.max
                        )
                    // Right boundary depends on the search mode and sequence length constraints
                    // so do it accordingly
                    val max = min(fs.leftRange.upper, start - lengthRange.min)
                    // There is no search space, quitting
                    if (max < min - 1)
                        return EmptySearchHits()
                    // Positions here point at the last symbol left out of the hit, hence min - 1
                    // as the stop. For example, end 20 with lengths 2..5 gives start 19, max 17
                    // (hit [18, 20)) and stop 14 (hit [15, 20)).
                    listOf(
                        start, // starting position
                        max, // right boundary
                        min - 1, // left boundary
                        -1 // step
                    )
                }

            val maxErrors = if (requireExactMatch) 0.0 else fs.maxBitScore
            var errors = 0.0
            var score = 0.0
            var position = start
            var boundary = false
            // Becomes true once the minimal length of the repeat is covered
            var minLengthReached = position == lastBoundary

            // The lambdas read position, errors and score when called, so each hit reflects the
            // scan state at that moment.
            val result: () -> MatchHit =
                if (fs.mode == SearchMode.LeftAttached) {
                    // Start position is constant, left boundary is always the beginning of the range
                    {
                        MatchHit(Range(fs.start(), position), errors, score)
                    }
                } else {
                    // End position is constant, right boundary is always the end of the range
                    {
                        MatchHit(Range(position + 1, fs.end()), errors, score)
                    }
                }

            val scoreTable = fs.sequence.alphabet.scoreTables

            // This is the score of one symbol matched by a wildcard of this size, since the table
            // is indexed by wildcard size minus one.
            val matchScore = scoreTable[wildcard.count - 1]

            MultipleMatcher {
                // After the stop position has been reported or the budget overrun, every later
                // call returns null.
                if (boundary || errors > maxErrors) return@MultipleMatcher null
                while (true) {
                    if (errors > maxErrors) return@MultipleMatcher null

                    if (position == maxBoundary) {
                        boundary = true
                        // The final hit at the stop position is dropped if the minimal length was
                        // never covered.
                        return@MultipleMatcher if (minLengthReached) result() else null
                    }

                    val code = fs.sequence.codeAt(position)

                    val r: MatchHit?
                    if (code !in wildcard) {
                        // Trailing current range on the next iteration (for invalid symbols)
                        r = result()
                        // r was built before this cost was added, so a hit ending at a mismatched
                        // symbol excludes both the symbol and its cost.
                        errors += mismatchCost
                        score += matchScore - mismatchCost
                    } else {
                        // Codes below basicSize are plain letters and score as a full match.
                        if (code < fs.sequence.alphabet.basicSize()) {
                            r = null
                            score += matchScore
                        } else {
                            val wc = fs.sequence.alphabet.codeToWildcard(code)
                            // A wildcard symbol scores by the larger of wildcard.count and wc.b.
                            score += scoreTable[max(wildcard.count, wc.b) - 1]
                            r = null
                        }
                    }


                    position += direction
                    if (r != null && (minLengthReached))
                        return@MultipleMatcher r

                    if (position == lastBoundary) minLengthReached = true
                }
            }
        }

        SearchMode.MatchWholeRange -> {
            val range = fs.range()
            val length = range.length()
            // Length bounds are checked before scanning, and a null max means no upper bound.
            if (length < lengthRange.min || (lengthRange.max != null && length > lengthRange.max))
                return EmptySearchHits()

            var errors = 0.0
            var score = 0.0

            val maxErrors = if (requireExactMatch) 0.0 else fs.maxBitScore
            val scoreTable = fs.sequence.alphabet.scoreTables
            val matchScore = scoreTable[wildcard.count - 1]

            for (i in fs.start() until fs.end()) {
                val code = fs.sequence.codeAt(i)
                if (code !in wildcard) {
                    errors += mismatchCost

                    // The match fails as soon as the budget is exceeded. Under requireExactMatch,
                    // any mismatch with a positive cost rejects the range.
                    if (errors > maxErrors)
                        return EmptySearchHits()

                    score += matchScore - mismatchCost
                } else {
                    if (code < fs.sequence.alphabet.basicSize()) {
                        score += matchScore
                    } else {
                        val wc = fs.sequence.alphabet.codeToWildcard(code)
                        score += scoreTable[max(wildcard.count, wc.b) - 1]
                    }
                }
            }

            SingleMatch(MatchHit(fs.range(), errors, score))
        }
    }

    override fun trimRange(searchRange: Range, side: Side, seqLength: Int): Range? = when (side) {
        // For example, searchRange [5, 8] with lengths 2..4 and seqLength 20 gives [7, 12]. A null
        // max widens the range to the whole sequence length before clipping to [0, seqLength].
        Side.Left -> Range(searchRange.lower + lengthRange.min, searchRange.upper + (lengthRange.max ?: seqLength))
            .intersectionWithTouch(Range(0, seqLength))

        Side.Right -> Range(searchRange.lower - (lengthRange.max ?: seqLength), searchRange.upper - (lengthRange.min))
            .intersectionWithTouch(Range(0, seqLength))
    }

    override fun toString() =
        "PRepeatedWildcard(wildcard=$wildcard, requireExactMatch=$requireExactMatch, " +
                "mismatchCost=$mismatchCost, lengthRange=$lengthRange, tagBoundaries=$tagBoundaries)"

    companion object DefaultMarker {
        val supportedModes: Set<SearchMode> = setOf(
            SearchMode.LeftAttached, SearchMode.RightAttached, SearchMode.MatchWholeRange
        )
    }
}
