package com.fentatro.core.alignment

import com.fentatro.core.sequence.Sequence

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
     * under [scoring] (a [LinearGapAlignmentScoring] or an [AffineGapAlignmentScoring]).
     */
    @JvmStatic
    fun <S : Sequence<S>> alignGlobal(
        scoring: AlignmentScoring<S>,
        seq1: S, seq2: S,
        offset1: Int, length1: Int,
        offset2: Int, length2: Int,
        width: Int
    ): Int = when (scoring) {
        is LinearGapAlignmentScoring -> linear(scoring, seq1, seq2, offset1, length1, offset2, length2, width)
        is AffineGapAlignmentScoring -> affine(scoring, seq1, seq2, offset1, length1, offset2, length2, width)
        else -> throw IllegalArgumentException("Unsupported scoring: ${scoring::class.java.name}")
    }

    private fun <S : Sequence<S>> linear(
        scoring: LinearGapAlignmentScoring<S>, seq1: S, seq2: S,
        offset1: Int, length1: Int, offset2: Int, length2: Int, width: Int
    ): Int {
        val gap = scoring.gapPenalty
        val lo = minOf(0, length2 - length1) - width
        val hi = maxOf(0, length2 - length1) + width
        var prev = IntArray(length2 + 2) { NEG }
        var curr = IntArray(length2 + 2) { NEG }
        for (j in 0..minOf(length2, hi)) prev[j] = j * gap
        for (i in 1..length1) {
            val from = maxOf(0, i + lo)
            val to = minOf(length2, i + hi)
            if (from > 0) curr[from - 1] = NEG
            curr[to + 1] = NEG
            val c1 = seq1.codeAt(offset1 + i - 1)
            for (j in from..to) {
                curr[j] = if (j == 0) i * gap
                else maxOf(
                    prev[j - 1] + scoring.getScore(c1, seq2.codeAt(offset2 + j - 1)),
                    maxOf(prev[j], curr[j - 1]) + gap
                )
            }
            val t = prev; prev = curr; curr = t
        }
        return prev[length2]
    }

    private fun <S : Sequence<S>> affine(
        scoring: AffineGapAlignmentScoring<S>, seq1: S, seq2: S,
        offset1: Int, length1: Int, offset2: Int, length2: Int, width: Int
    ): Int {
        val open = scoring.gapOpenPenalty
        val ext = scoring.gapExtensionPenalty
        val lo = minOf(0, length2 - length1) - width
        val hi = maxOf(0, length2 - length1) + width
        // h: best score of the cell; d: best ending with a gap in seq2 (a letter of seq1 skipped);
        // ins: best ending with a gap in seq1 (a letter of seq2 skipped)
        var hPrev = IntArray(length2 + 2) { NEG }
        var hCurr = IntArray(length2 + 2) { NEG }
        var dPrev = IntArray(length2 + 2) { NEG }
        var dCurr = IntArray(length2 + 2) { NEG }
        val ins = IntArray(length2 + 2) { NEG }
        hPrev[0] = 0
        for (j in 1..minOf(length2, hi)) {
            ins[j] = open + (j - 1) * ext
            hPrev[j] = ins[j]
        }
        for (i in 1..length1) {
            val from = maxOf(0, i + lo)
            val to = minOf(length2, i + hi)
            if (from > 0) {
                hCurr[from - 1] = NEG
                ins[from - 1] = NEG
            }
            hCurr[to + 1] = NEG
            dCurr[to + 1] = NEG
            val c1 = seq1.codeAt(offset1 + i - 1)
            for (j in from..to) {
                dCurr[j] = maxOf(hPrev[j] + open, dPrev[j] + ext)
                if (j == 0) {
                    ins[j] = NEG
                    hCurr[j] = dCurr[j]
                } else {
                    ins[j] = maxOf(hCurr[j - 1] + open, ins[j - 1] + ext)
                    hCurr[j] = maxOf(
                        hPrev[j - 1] + scoring.getScore(c1, seq2.codeAt(offset2 + j - 1)),
                        maxOf(dCurr[j], ins[j])
                    )
                }
            }
            var t = hPrev; hPrev = hCurr; hCurr = t
            t = dPrev; dPrev = dCurr; dCurr = t
        }
        return hPrev[length2]
    }
}
