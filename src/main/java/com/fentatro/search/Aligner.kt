package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Sequence

/**
 * Banded Needleman-Wunsch alignment with linear gaps and a traceback, over a range of each
 * sequence. Local cell (i, j) is after i letters of the seq1 range and j letters of the seq2 range.
 */
object Aligner {
    private const val NEG = Int.MIN_VALUE / 4

    /**
     * Aligns `seq1[offset1, offset1 + length1)` with `seq2[offset2, offset2 + length2)` in the band
     * -width1 <= j - i <= width2. The alignment may start after skipping up to [btFrom1] letters of
     * the seq1 range or up to [btFrom2] letters of the seq2 range, and end up to [btTo1] / [btTo2]
     * letters before the range ends, free of cost. Mutations and ranges are in sequence coordinates.
     */
    @JvmStatic
    fun <S : Sequence<S>> align(
        scoring: LinearGapAlignmentScoring<S>, seq1: S, seq2: S,
        offset1: Int, length1: Int, offset2: Int, length2: Int,
        width1: Int, width2: Int,
        btFrom1: Int, btTo1: Int, btFrom2: Int, btTo2: Int,
        cache: RecordCollection.IntBufferCache
    ): Alignment<S> {
        val builder = MutationsBuilder(seq1.alphabet)
        val r = fill(scoring, seq1, seq2, offset1, length1, offset2, length2, -width1, width2,
            btFrom1, btTo1, btFrom2, btTo2, cache, builder)
            ?: return Alignment(seq1, Mutations(seq1.alphabet), Range(offset1, offset1), Range(offset2, offset2),
                Float.NEGATIVE_INFINITY)
        return Alignment(seq1, builder.createAndDestroy(),
            Range(offset1 + r[1], offset1 + r[3]), Range(offset2 + r[2], offset2 + r[4]), r[0].toFloat())
    }

    /**
     * Global alignment of the two ranges in a band of [width] diagonals around those between 0 and
     * the length difference; appends the mutations to [builder] and returns the score.
     */
    @JvmStatic
    fun <S : Sequence<S>> alignBanded(
        scoring: LinearGapAlignmentScoring<S>, seq1: S, seq2: S,
        offset1: Int, length1: Int, offset2: Int, length2: Int,
        width: Int, builder: MutationsBuilder<S>, cache: RecordCollection.IntBufferCache
    ): Float {
        val lo = minOf(0, length2 - length1) - width
        val hi = maxOf(0, length2 - length1) + width
        val r = fill(scoring, seq1, seq2, offset1, length1, offset2, length2, lo, hi, 0, 0, 0, 0, cache, builder)
        return r?.get(0)?.toFloat() ?: Float.NEGATIVE_INFINITY
    }

    /**
     * Fills the matrix and traces back the best path; returns [score, i0, j0, i1, j1] (local start
     * and end) or null if no end cell is reachable. Mutations go to [builder] in order.
     */
    internal fun <S : Sequence<S>> fill(
        scoring: LinearGapAlignmentScoring<S>, seq1: S, seq2: S,
        offset1: Int, length1: Int, offset2: Int, length2: Int,
        bandLo: Int, bandHi: Int,
        btFrom1: Int, btTo1: Int, btFrom2: Int, btTo2: Int,
        cache: RecordCollection.IntBufferCache, builder: MutationsBuilder<S>
    ): IntArray? {
        val gap = scoring.gapPenalty
        val cols = length2 + 1
        val h = cache.ensureCapacity((length1 + 1) * cols)
        fun inBand(i: Int, j: Int) = j - i in bandLo..bandHi
        fun isStart(i: Int, j: Int) = (j == 0 && i <= btFrom1) || (i == 0 && j <= btFrom2)
        for (i in 0..length1) {
            for (j in 0..length2) {
                if (!inBand(i, j)) {
                    h[i * cols + j] = NEG
                    continue
                }
                var best = if (isStart(i, j)) 0 else NEG
                if (i > 0 && j > 0 && h[(i - 1) * cols + j - 1] > NEG)
                    best = maxOf(best, h[(i - 1) * cols + j - 1] +
                            scoring.getScore(seq1.codeAt(offset1 + i - 1), seq2.codeAt(offset2 + j - 1)))
                if (i > 0 && h[(i - 1) * cols + j] > NEG)
                    best = maxOf(best, h[(i - 1) * cols + j] + gap)
                if (j > 0 && h[i * cols + j - 1] > NEG)
                    best = maxOf(best, h[i * cols + j - 1] + gap)
                h[i * cols + j] = best
            }
        }
        // best end cell on the last row or the last column
        var endI = -1
        var endJ = -1
        var endScore = NEG
        for (i in maxOf(0, length1 - btTo1)..length1)
            if (h[i * cols + length2] > endScore) {
                endScore = h[i * cols + length2]; endI = i; endJ = length2
            }
        for (j in maxOf(0, length2 - btTo2)..length2)
            if (h[length1 * cols + j] > endScore) {
                endScore = h[length1 * cols + j]; endI = length1; endJ = j
            }
        if (endScore <= NEG)
            return null
        // traceback, collecting mutations from the end
        val reversed = ArrayList<Int>()
        var i = endI
        var j = endJ
        while (true) {
            val v = h[i * cols + j]
            if (i > 0 && j > 0 && h[(i - 1) * cols + j - 1] > NEG) {
                val a = seq1.codeAt(offset1 + i - 1)
                val b = seq2.codeAt(offset2 + j - 1)
                if (v == h[(i - 1) * cols + j - 1] + scoring.getScore(a, b)) {
                    if (a != b)
                        reversed += MutationCodes.substitution(offset1 + i - 1, a, b)
                    i--; j--
                    continue
                }
            }
            if (isStart(i, j) && v == 0)
                break
            if (i > 0 && h[(i - 1) * cols + j] > NEG && v == h[(i - 1) * cols + j] + gap) {
                reversed += MutationCodes.deletion(offset1 + i - 1, seq1.codeAt(offset1 + i - 1))
                i--
                continue
            }
            if (j > 0 && h[i * cols + j - 1] > NEG && v == h[i * cols + j - 1] + gap) {
                reversed += MutationCodes.insertion(offset1 + i, seq2.codeAt(offset2 + j - 1))
                j--
                continue
            }
            throw IllegalStateException("Broken traceback at ($i, $j)")
        }
        for (k in reversed.indices.reversed())
            builder.append(reversed[k])
        return intArrayOf(endScore, i, j, endI, endJ)
    }
}
