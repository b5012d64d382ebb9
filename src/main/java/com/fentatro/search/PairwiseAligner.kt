package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence

/**
 * Pairwise alignments with traceback of a range of sequence1 (a gene) on a range of sequence2 (a
 * read), with linear or affine gaps. Each end of each range is either fixed (the alignment must
 * reach it) or free (the alignment may stop short of it at no cost).
 */
object PairwiseAligner {
    private const val NEG = Int.MIN_VALUE / 4

    /** Reusable matrices of one thread, for linear-gap alignments. */
    class LinearCache {
        internal val buffers = Buffers()
    }

    /** Reusable matrices of one thread, for affine-gap alignments. */
    class AffineCache {
        internal val buffers = Buffers()
    }

    internal class Buffers {
        var h = IntArray(0)
        var e = IntArray(0)
        var f = IntArray(0)

        fun ensure(size: Int) {
            if (h.size < size) {
                h = IntArray(size)
                e = IntArray(size)
                f = IntArray(size)
            }
        }
    }

    /**
     * `seq1[offset1, offset1 + length1)` on `seq2[0, length2)`, both starting together at their left
     * edges; the right ends are free.
     */
    @JvmStatic
    fun <S : Sequence<S>> alignFromLeftLinear(
        scoring: LinearGapAlignmentScoring<S>, seq1: S, seq2: S,
        offset1: Int, length1: Int, length2: Int,
        @Suppress("UNUSED_PARAMETER") alphabet: Alphabet<S>, cache: LinearCache
    ): Alignment<S> = align(scoring, scoring.gapPenalty, scoring.gapPenalty, seq1, seq2,
        offset1, offset1 + length1, 0, length2, false, true, false, true, cache.buffers)

    @JvmStatic
    fun <S : Sequence<S>> alignFromLeftAffine(
        scoring: AffineGapAlignmentScoring<S>, seq1: S, seq2: S,
        offset1: Int, length1: Int, length2: Int,
        @Suppress("UNUSED_PARAMETER") alphabet: Alphabet<S>, cache: AffineCache
    ): Alignment<S> = align(scoring, scoring.gapOpenPenalty, scoring.gapExtensionPenalty, seq1, seq2,
        offset1, offset1 + length1, 0, length2, false, true, false, true, cache.buffers)

    /**
     * `seq1[0, length1)` on `seq2[offset2, offset2 + length2)`, both ending together at their right
     * edges; the left ends are free.
     */
    @JvmStatic
    fun <S : Sequence<S>> alignFromRightLinear(
        scoring: LinearGapAlignmentScoring<S>, seq1: S, seq2: S,
        length1: Int, offset2: Int, length2: Int,
        @Suppress("UNUSED_PARAMETER") alphabet: Alphabet<S>, cache: LinearCache
    ): Alignment<S> = align(scoring, scoring.gapPenalty, scoring.gapPenalty, seq1, seq2,
        0, length1, offset2, offset2 + length2, true, false, true, false, cache.buffers)

    @JvmStatic
    fun <S : Sequence<S>> alignFromRightAffine(
        scoring: AffineGapAlignmentScoring<S>, seq1: S, seq2: S,
        length1: Int, offset2: Int, length2: Int,
        @Suppress("UNUSED_PARAMETER") alphabet: Alphabet<S>, cache: AffineCache
    ): Alignment<S> = align(scoring, scoring.gapOpenPenalty, scoring.gapExtensionPenalty, seq1, seq2,
        0, length1, offset2, offset2 + length2, true, false, true, false, cache.buffers)

    /**
     * Gotoh alignment of `seq1[from1, to1)` on `seq2[from2, to2)`: a gap of k letters scores
     * [open] + (k - 1) * [extension]. The path may start at any cell whose row start is free or at
     * row 0, and whose column start is free or at column 0; the same for the ends. With no
     * reachable end the alignment is empty with score -infinity. Only cells on the diagonals j - i in
     * [band] are reached.
     */
    internal fun <S : Sequence<S>> align(
        scoring: AlignmentScoring<S>, open: Int, extension: Int,
        seq1: S, seq2: S, from1: Int, to1: Int, from2: Int, to2: Int,
        freeStart1: Boolean, freeEnd1: Boolean, freeStart2: Boolean, freeEnd2: Boolean,
        buffers: Buffers = Buffers(), band: IntRange = Int.MIN_VALUE..Int.MAX_VALUE
    ): Alignment<S> {
        val n = to1 - from1
        val m = to2 - from2
        val cols = m + 1
        buffers.ensure((n + 1) * cols)
        val h = buffers.h
        val e = buffers.e
        val f = buffers.f
        fun isStart(i: Int, j: Int) = (i == 0 || freeStart1) && (j == 0 || freeStart2)
        fun subst(i: Int, j: Int) = scoring.getScore(seq1.codeAt(from1 + i - 1), seq2.codeAt(from2 + j - 1))
        for (i in 0..n) {
            for (j in 0..m) {
                val c = i * cols + j
                var best = if (isStart(i, j)) 0 else NEG
                e[c] = NEG
                f[c] = NEG
                if (j - i !in band) {
                    h[c] = NEG
                    continue
                }
                if (i > 0) {
                    e[c] = maxOf(h[c - cols] + open, e[c - cols] + extension, NEG)
                    best = maxOf(best, e[c])
                }
                if (j > 0) {
                    f[c] = maxOf(h[c - 1] + open, f[c - 1] + extension, NEG)
                    best = maxOf(best, f[c])
                }
                if (i > 0 && j > 0 && h[c - cols - 1] > NEG)
                    best = maxOf(best, h[c - cols - 1] + subst(i, j))
                h[c] = maxOf(best, NEG)
            }
        }
        var endI = -1
        var endJ = -1
        var endScore = NEG
        for (i in (if (freeEnd1) 0 else n)..n)
            for (j in (if (freeEnd2) 0 else m)..m)
                if (h[i * cols + j] > endScore) {
                    endScore = h[i * cols + j]; endI = i; endJ = j
                }
        if (endScore <= NEG)
            return Alignment(seq1, MutationsBuilder(seq1.alphabet).createAndDestroy(), Range(from1, from1),
                Range(from2, from2), Float.NEGATIVE_INFINITY)
        val reversed = ArrayList<Int>()
        var i = endI
        var j = endJ
        // 0: in h, 1: in e (a seq1 letter deleted), 2: in f (a seq2 letter inserted)
        var state = 0
        while (true) {
            val c = i * cols + j
            when (state) {
                1 -> {
                    reversed += MutationCodes.deletion(from1 + i - 1, seq1.codeAt(from1 + i - 1))
                    state = if (e[c] == h[c - cols] + open) 0 else 1
                    i--
                }
                2 -> {
                    reversed += MutationCodes.insertion(from1 + i, seq2.codeAt(from2 + j - 1))
                    state = if (f[c] == h[c - 1] + open) 0 else 2
                    j--
                }
                else -> {
                    val v = h[c]
                    if (i > 0 && j > 0 && h[c - cols - 1] > NEG && v == h[c - cols - 1] + subst(i, j)) {
                        val a = seq1.codeAt(from1 + i - 1)
                        val b = seq2.codeAt(from2 + j - 1)
                        if (a != b)
                            reversed += MutationCodes.substitution(from1 + i - 1, a, b)
                        i--; j--
                    } else if (i > 0 && v == e[c]) state = 1
                    else if (j > 0 && v == f[c]) state = 2
                    else if (isStart(i, j) && v == 0) break
                    else throw IllegalStateException("Broken traceback at ($i, $j)")
                }
            }
        }
        val builder = MutationsBuilder(seq1.alphabet)
        for (idx in reversed.indices.reversed())
            builder.append(reversed[idx])
        return Alignment(seq1, builder.createAndDestroy(), Range(from1 + i, from1 + endI),
            Range(from2 + j, from2 + endJ), endScore.toFloat())
    }
}
