package com.fentatro.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.Sequence

/** Global alignment of two whole sequences under linear or affine gap scoring. */
object SequenceAligner {
    private const val NEG = Int.MIN_VALUE / 4

    @JvmStatic
    fun <S : Sequence<S>> align(scoring: AlignmentScoring<S>, seq1: S, seq2: S): Alignment<S> = when (scoring) {
        is LinearGapAlignmentScoring<S> -> GlobalAligner.align(scoring, seq1, seq2)
        is AffineGapAlignmentScoring<S> -> alignAffine(scoring, seq1, seq2)
        else -> throw IllegalArgumentException("Unsupported scoring: ${scoring.javaClass.name}")
    }

    /** Gotoh global alignment with traceback; a gap of length k scores open + (k - 1) * extension. */
    private fun <S : Sequence<S>> alignAffine(scoring: AffineGapAlignmentScoring<S>, seq1: S, seq2: S): Alignment<S> {
        val n = seq1.size()
        val m = seq2.size()
        val open = scoring.gapOpenPenalty
        val ext = scoring.gapExtensionPenalty
        val cols = m + 1
        // h: best score ending at (i, j); e: ending with a deletion; f: ending with an insertion
        val h = IntArray((n + 1) * cols) { NEG }
        val e = IntArray((n + 1) * cols) { NEG }
        val f = IntArray((n + 1) * cols) { NEG }
        h[0] = 0
        for (i in 0..n) for (j in 0..m) {
            val c = i * cols + j
            if (i > 0) e[c] = maxOf(h[c - cols] + open, e[c - cols] + ext)
            if (j > 0) f[c] = maxOf(h[c - 1] + open, f[c - 1] + ext)
            if (c == 0) continue
            var best = maxOf(e[c], f[c])
            if (i > 0 && j > 0)
                best = maxOf(best, h[c - cols - 1] + scoring.getScore(seq1.codeAt(i - 1), seq2.codeAt(j - 1)))
            h[c] = maxOf(best, NEG)
        }
        val reversed = ArrayList<Int>()
        var i = n
        var j = m
        var state = 0 // 0: in h, 1: in e, 2: in f
        while (i > 0 || j > 0) {
            val c = i * cols + j
            when (state) {
                1 -> {
                    reversed += MutationInts.deletion(i - 1, seq1.codeAt(i - 1))
                    state = if (e[c] == h[c - cols] + open) 0 else 1
                    i--
                }
                2 -> {
                    reversed += MutationInts.insertion(i, seq2.codeAt(j - 1))
                    state = if (f[c] == h[c - 1] + open) 0 else 2
                    j--
                }
                else -> {
                    val v = h[c]
                    if (i > 0 && j > 0 && v == h[c - cols - 1] + scoring.getScore(seq1.codeAt(i - 1), seq2.codeAt(j - 1))) {
                        val a = seq1.codeAt(i - 1)
                        val b = seq2.codeAt(j - 1)
                        if (a != b) reversed += MutationInts.substitution(i - 1, a, b)
                        i--; j--
                    } else if (i > 0 && v == e[c]) state = 1
                    else state = 2
                }
            }
        }
        val builder = MutationsBuilder(seq1.alphabet)
        for (idx in reversed.indices.reversed())
            builder.append(reversed[idx])
        return Alignment(seq1, builder.createAndDestroy(), h[n * cols + m].toFloat())
    }
}
