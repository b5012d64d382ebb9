package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.sequence.AminoAcidSequence

private const val NEG = Int.MIN_VALUE / 4

/**
 * Global alignment (Gotoh, affine gaps: a gap of k letters scores open + (k - 1) * extension) of
 * the whole of [seq2] to the whole of [seq1]; the mutations turn [seq1] into [seq2].
 */
fun alignAminoAcids(
    scoring: AffineGapAlignmentScoring<AminoAcidSequence>,
    seq1: AminoAcidSequence,
    seq2: AminoAcidSequence,
): Alignment<AminoAcidSequence> {
    val n = seq1.size()
    val m = seq2.size()
    val open = scoring.gapOpenPenalty
    val ext = scoring.gapExtensionPenalty
    val cols = m + 1
    // h: best score of the cell; d: best ending with a deleted seq1 letter; ins: best ending with
    // an inserted seq2 letter
    val h = IntArray((n + 1) * cols) { NEG }
    val d = IntArray((n + 1) * cols) { NEG }
    val ins = IntArray((n + 1) * cols) { NEG }
    h[0] = 0
    for (i in 1..n) {
        d[i * cols] = open + (i - 1) * ext
        h[i * cols] = d[i * cols]
    }
    for (j in 1..m) {
        ins[j] = open + (j - 1) * ext
        h[j] = ins[j]
    }
    for (i in 1..n) {
        val c1 = seq1.codeAt(i - 1)
        for (j in 1..m) {
            val k = i * cols + j
            d[k] = maxOf(h[k - cols] + open, d[k - cols] + ext)
            ins[k] = maxOf(h[k - 1] + open, ins[k - 1] + ext)
            h[k] = maxOf(h[k - cols - 1] + scoring.getScore(c1, seq2.codeAt(j - 1)), maxOf(d[k], ins[k]))
        }
    }

    // Traceback from the end cell; mutations are collected backwards and then reversed.
    val reversed = ArrayList<Int>()
    var i = n
    var j = m
    var state = 0 // 0: h, 1: d, 2: ins
    while (i > 0 || j > 0) {
        val k = i * cols + j
        when (state) {
            0 -> when {
                i > 0 && j > 0 && h[k] == h[k - cols - 1] + scoring.getScore(seq1.codeAt(i - 1), seq2.codeAt(j - 1)) -> {
                    if (seq1.codeAt(i - 1) != seq2.codeAt(j - 1))
                        reversed.add(MutationInts.substitution(i - 1, seq1.codeAt(i - 1), seq2.codeAt(j - 1)))
                    i--; j--
                }
                i > 0 && h[k] == d[k] -> state = 1
                else -> state = 2
            }
            1 -> {
                reversed.add(MutationInts.deletion(i - 1, seq1.codeAt(i - 1)))
                state = if (i == 1 || d[k] == h[k - cols] + open) 0 else 1
                i--
            }
            else -> {
                reversed.add(MutationInts.insertion(i, seq2.codeAt(j - 1)))
                state = if (j == 1 || ins[k] == h[k - 1] + open) 0 else 2
                j--
            }
        }
    }
    val builder = MutationsBuilder(seq1.alphabet)
    for (idx in reversed.indices.reversed()) builder.append(reversed[idx])
    return Alignment(seq1, builder.createAndDestroy(), Range(0, n), Range(0, m), h[n * cols + m].toFloat())
}
