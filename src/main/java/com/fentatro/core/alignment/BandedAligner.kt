package com.fentatro.core.alignment

import com.fentatro.core.sequence.Sequence
import com.fentatro.search.Aligner
import com.fentatro.search.MutationsBuilder
import com.fentatro.search.PairwiseAligner
import com.fentatro.search.RecordCollection

/** Score of a banded global alignment. */
class BandedAlignment(val score: Float)

/**
 * Banded global alignment (Needleman-Wunsch with linear gaps, Gotoh with affine gaps), scores only.
 *
 * The band keeps the cells (i, j) whose diagonal j - i lies within [width] of the diagonals between 0
 * and the length difference of the two ranges, so the end cell is always reachable and at most
 * [width] indels beyond the length difference are allowed in either direction.
 */
object BandedAligner {
    private const val NEG = Int.MIN_VALUE / 4

    /**
     * Best global score of `seq1[offset1, offset1 + length1)` against `seq2[offset2, offset2 + length2)`
     * under [scoring] (a [LinearGapAlignmentScoring], aligned by [Aligner.alignBanded], or an
     * [AffineGapAlignmentScoring], aligned by [PairwiseAligner.align]). A negative [width] leaves the
     * end cell out of the band: the score is then [NEG].
     */
    @JvmStatic
    fun <S : Sequence<S>> alignGlobal(
        scoring: AlignmentScoring<S>,
        seq1: S, seq2: S,
        offset1: Int, length1: Int,
        offset2: Int, length2: Int,
        width: Int
    ): Int = maxOf(NEG.toFloat(), when (scoring) {
        is LinearGapAlignmentScoring -> Aligner.alignBanded(scoring, seq1, seq2, offset1, length1, offset2, length2,
            width, MutationsBuilder(seq1.alphabet), RecordCollection.IntBufferCache())
        is AffineGapAlignmentScoring -> PairwiseAligner.align(scoring, scoring.gapOpenPenalty, scoring.gapExtensionPenalty,
            seq1, seq2, offset1, offset1 + length1, offset2, offset2 + length2, false, false, false, false,
            band = minOf(0, length2 - length1) - width..maxOf(0, length2 - length1) + width).score
        else -> throw IllegalArgumentException("Unsupported scoring: ${scoring::class.java.name}")
    }).toInt()
}
