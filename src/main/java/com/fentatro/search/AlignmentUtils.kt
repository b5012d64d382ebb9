package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Sequence
import com.fentatro.core.sequence.SequenceQuality

object AlignmentUtils {
    /**
     * The same alignment with every indel moved to the leftmost of its equivalent places (same
     * score), so that equal indels of different reads land on the same letters.
     */
    @JvmStatic
    fun <S : Sequence<S>> normalize(alignment: Alignment<S>): Alignment<S> {
        val cols = columns(alignment.sequence1, alignment.sequence1Range, alignment.mutations)
        var changed = true
        while (changed) {
            changed = false
            for (k in 1 until cols.size) {
                val prev = cols[k - 1]
                val cur = cols[k]
                if (prev[0] < 0 || prev[1] < 0)
                    continue
                // (x, y)(-, y) -> (-, y)(x, y) and (x, y)(x, -) -> (x, -)(x, y); an insertion is
                // not moved to the first column, where no letter of seq1 would own it
                if (cur[0] < 0 && cur[1] == prev[1] && k > 1) {
                    cols[k - 1] = intArrayOf(-1, prev[1])
                    cols[k] = intArrayOf(prev[0], cur[1])
                    changed = true
                } else if (cur[1] < 0 && cur[0] == prev[0]) {
                    cols[k - 1] = intArrayOf(prev[0], -1)
                    cols[k] = intArrayOf(cur[0], prev[1])
                    changed = true
                }
            }
        }
        val builder = MutationsBuilder(alignment.sequence1.alphabet)
        var p = alignment.sequence1Range.lower
        for (c in cols) {
            when {
                c[0] < 0 -> builder.append(MutationCodes.insertion(p, c[1].toByte()))
                c[1] < 0 -> builder.append(MutationCodes.deletion(p++, c[0].toByte()))
                c[0] != c[1] -> builder.append(MutationCodes.substitution(p++, c[0].toByte(), c[1].toByte()))
                else -> p++
            }
        }
        return Alignment(alignment.sequence1, builder.createAndDestroy(),
            alignment.sequence1Range, alignment.sequence2Range, alignment.score)
    }

    /**
     * Alignment score with each column weighted by the quality of its seq2 letter ([quality2]); a
     * deleted letter takes the lower quality of its seq2 neighbours.
     */
    @JvmStatic
    fun <S : Sequence<S>> calculateQualityScore(
        seq1: S, quality2: SequenceQuality,
        range1: Range, range2: Range,
        mutations: Mutations<S>, scoring: LinearGapAlignmentScoring<S>
    ): Int {
        var score = 0
        var j = range2.lower
        for (c in columns(seq1, range1, mutations)) {
            when {
                c[0] < 0 -> score += scoring.gapPenalty * quality2.value(j++)
                c[1] < 0 -> {
                    val q = Range(j - 1, j + 1).intersection(Range(0, quality2.size()))
                        ?.let { if (it.isEmpty) null else quality2.minValue(it.lower, it.upper).toInt() } ?: 0
                    score += scoring.gapPenalty * q
                }
                else -> score += scoring.getScore(c[0].toByte(), c[1].toByte()) * quality2.value(j++)
            }
        }
        return score
    }

    /** Alignment columns (seq1 code or -1, seq2 code or -1) of [range1] under [mutations]. */
    private fun <S : Sequence<S>> columns(seq1: S, range1: Range, mutations: Mutations<S>): MutableList<IntArray> {
        val result = ArrayList<IntArray>(range1.length() + 8)
        var p = range1.lower
        for (m in mutations.asRange()) {
            val position = MutationCodes.position(m)
            while (p < position) {
                result += intArrayOf(seq1.codeAt(p).toInt(), seq1.codeAt(p).toInt()); p++
            }
            when (MutationCodes.type(m)) {
                MutationCodes.INSERTION -> result += intArrayOf(-1, MutationCodes.code(m).toInt())
                MutationCodes.DELETION -> { result += intArrayOf(seq1.codeAt(p).toInt(), -1); p++ }
                else -> { result += intArrayOf(seq1.codeAt(p).toInt(), MutationCodes.code(m).toInt()); p++ }
            }
        }
        while (p < range1.upper) {
            result += intArrayOf(seq1.codeAt(p).toInt(), seq1.codeAt(p).toInt()); p++
        }
        return result
    }
}
