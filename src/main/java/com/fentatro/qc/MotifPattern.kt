/*
 * Finds a fixed motif either as the exact contents of the whole search range or as each acceptable
 * occurrence in free search, and rejects every other mode. The bitap pattern and the bit score are
 * computed once per instance. createMatcher runs a BitapScanner over a widened window and keeps
 * only hits whose bitScoreCost fits within maxBitScore. trimRange shifts a range by the motif
 * length and clips it to the sequence.
 */
package com.fentatro.qc

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side

data class MotifPattern<S : Sequence<S>>(
    private val motif: Motif<S>,
    private val tagBoundaries: List<TagBoundary>
) : PatternToken<S> {
    override val tokens: List<TagBoundary>
        get() = tagBoundaries

    private val supportedModes get() = DefaultMarker.supportedModes
    private val bitScore = motif.sequence.matchBitScore()
    private val bitapPattern = motif.sequence.toBitapPattern(motif.maxErrors)

    override fun getSearchModes() = supportedModes

    override fun createMatcher(
        fs: SearchContext<S>
    ): MatchSource<S> = when (fs.mode) {
        SearchMode.MatchWholeRange, SearchMode.FreeSearch -> {
            // A whole-range match must be exactly motif-sized, so a range of length 10 against a
            // 12-symbol motif yields no hits without scanning.
            if (fs.mode == SearchMode.MatchWholeRange &&
                fs.range().length() != motif.sequence.size()
            ) {
                EmptySearchHits()
            } else {
                // Search range extension, ensures no hits are missed on the boundary
                val extendedSearchRange = fs.leftRange
                    .offset(0, motif.sequence.size())
                    .intersectionWithTouch(
                        fs.rightRange.offset(-motif.sequence.size(), 0)
                    )

                // Null means the shifted left and right ranges do not meet, so no start position
                // can fit the motif.
                if (extendedSearchRange == null)
                    EmptySearchHits()
                else {
                    // The error cap is the smaller of the bit-score budget expressed in mismatches
                    // (rounded up) and the mismatch limit: maxBitScore 7.5 with
                    // averageMismatchPenalty 2.0 gives ceil(3.75) = 4, so a mismatch limit of 3
                    // wins.
                    val matcher = BitapScanner(
                        bitapPattern.substitutionOnlyMatcherFirst(
                            Integer.min(
                                kotlin.math.ceil(fs.maxBitScore / bitapPattern.averageMismatchPenalty).toInt(),
                                fs.mismatchLimit.count
                            ),
                            fs.sequence,
                            extendedSearchRange.lower,
                            extendedSearchRange.upper
                        )
                    )

                    when (fs.mode) {
                        SearchMode.MatchWholeRange -> {
                            val hit = matcher.findNext()
                            // Only the first hit is inspected, and it must begin exactly at the
                            // range start and fit the bit-score budget; otherwise the whole range
                            // fails.
                            if (hit == fs.start() && matcher.bitScoreCost <= fs.maxBitScore)
                                SingleMatch(MatchHit(fs.range(), matcher.bitScoreCost, matcher.bitScore))
                            else EmptySearchHits()
                        }

                        SearchMode.FreeSearch -> {
                            // Each call resumes the same scanner and skips hits costing more than
                            // maxBitScore. It returns null once findNext reports -1, and each
                            // returned hit spans the motif length from its start.
                            MultipleMatcher {
                                var hit = matcher.findNext()
                                while (hit != -1 && matcher.bitScoreCost > fs.maxBitScore)
                                    hit = matcher.findNext()
                                if (hit == -1)
                                    null
                                else
                                    MatchHit(
                                        Range(hit, hit + motif.sequence.size()),
                                        matcher.bitScoreCost,
                                        matcher.bitScore
                                    )
                            }
                        }

                        else -> throw IllegalStateException()
                    }
                }
            }
        }

        else -> error("Search mode not supported: ${fs.mode}")
    }

    /**
     * Left shifts the range forward by the motif length and Right shifts it back, then the result
     * is clipped to the sequence, which can give null.
     */
    override fun trimRange(searchRange: Range, side: Side, seqLength: Int): Range? = when (side) {
        Side.Left -> searchRange.move(motif.sequence.size())
            .intersectionWithTouch(Range(0, seqLength))
        Side.Right -> searchRange.move(-motif.sequence.size())
            .intersectionWithTouch(Range(0, seqLength))
    }

    override val weight get() = bitScore
    override val priority get() = 50

    override fun toString() = "PMotif(motif=$motif, tagBoundaries=$tagBoundaries)"

    companion object DefaultMarker {
        val supportedModes: Set<SearchMode> = setOf(
            SearchMode.FreeSearch, SearchMode.MatchWholeRange
        )
    }
}
