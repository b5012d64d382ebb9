package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.kaligner2.KAlignerParameters2
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.container.Parent

/**
 * Aligns reads to whole parent sequences: k-mer seeds pick the candidate parents, then each
 * candidate is aligned semi-globally with affine gaps (the read's ends are free; the parent's ends
 * are free only where [KAlignerParameters2.floatingLeftBound] / [KAlignerParameters2.floatingRightBound]
 * say so). Both strands of the read are tried.
 */
class ParentAligner(val parents: List<Parent>, val params: KAlignerParameters2) {
    /**
     * An alignment of a read on the parent [parentId]; the alignment's second sequence is the read,
     * reverse-complemented if [reverse].
     */
    class Hit(
        val parentId: String,
        val parentIndex: Int,
        val alignment: Alignment<NucleotideSequence>,
        val reverse: Boolean
    ) {
        /** The part of the parent aligned to read letters: [Alignment.sequence1Range] less leading and trailing deletions. */
        fun coveredRange(): Range {
            val mutations = alignment.mutations
            var from = alignment.sequence1Range.lower
            var to = alignment.sequence1Range.upper
            var k = 0
            while (k < mutations.size() && MutationInts.type(mutations.getMutation(k)) == MutationInts.DELETION &&
                MutationInts.position(mutations.getMutation(k)) == from
            ) {
                from++; k++
            }
            var l = mutations.size() - 1
            while (l >= k && MutationInts.type(mutations.getMutation(l)) == MutationInts.DELETION &&
                MutationInts.position(mutations.getMutation(l)) == to - 1
            ) {
                to--; l--
            }
            return Range(from, maxOf(from, to))
        }
    }

    private val k = params.mapperKValue
    private val step = maxOf(1, params.mapperMinSeedsDistance)

    /** Parent indices by k-mer (2 bits a letter). */
    private val index: Map<Long, IntArray> = run {
        val map = HashMap<Long, MutableSet<Int>>()
        parents.forEachIndexed { p, parent ->
            forEachKmer(parent.seq, 1) { _, kmer -> map.getOrPut(kmer) { LinkedHashSet() }.add(p) }
        }
        map.mapValues { it.value.toIntArray() }
    }

    /**
     * The alignments of [read] (best first): those of at least [KAlignerParameters2.absoluteMinScore]
     * and [KAlignerParameters2.relativeMinScore] of the best score, at most [KAlignerParameters2.maxHits].
     */
    fun align(
        read: NucleotideSequence,
        floatingLeft: Boolean = params.floatingLeftBound,
        floatingRight: Boolean = params.floatingRightBound
    ): List<Hit> {
        val hits = ArrayList<Hit>()
        for (reverse in listOf(false, true)) {
            val seq = if (reverse) read.reverseComplement else read
            for (p in candidates(seq))
                align(p, seq, reverse, floatingLeft, floatingRight)?.let { hits += it }
        }
        if (hits.isEmpty())
            return hits
        hits.sortByDescending { it.alignment.score }
        val best = hits[0].alignment.score
        return hits.filter { it.alignment.score >= params.relativeMinScore * best }.take(maxOf(1, params.maxHits))
    }

    /**
     * Alignment of [read] (already in the parent's orientation; [reverse] is only recorded) on the parent
     * [parentIndex], or null if it scores below [KAlignerParameters2.absoluteMinScore].
     */
    fun align(
        parentIndex: Int, read: NucleotideSequence, reverse: Boolean,
        floatingLeft: Boolean = params.floatingLeftBound,
        floatingRight: Boolean = params.floatingRightBound
    ): Hit? {
        val parent = parents[parentIndex]
        val alignment = AffineSemiGlobal.align(params.scoring, parent.seq, read, floatingLeft, floatingRight)
            ?: return null
        if (alignment.score < params.absoluteMinScore)
            return null
        return Hit(parent.id, parentIndex, alignment, reverse)
    }

    /** Parents with at least [KAlignerParameters2.mapperRelativeMinScore] of the best parent's seed hits. */
    private fun candidates(read: NucleotideSequence): List<Int> {
        val counts = IntArray(parents.size)
        forEachKmer(read, step) { _, kmer -> index[kmer]?.forEach { counts[it]++ } }
        val best = counts.maxOrNull() ?: 0
        if (best == 0)
            return emptyList()
        return counts.indices.filter { counts[it] > 0 && counts[it] >= params.mapperRelativeMinScore * best }
    }

    /** Calls [action] with the start and the code of every [step]-th k-mer without wildcards. */
    private inline fun forEachKmer(seq: NucleotideSequence, step: Int, action: (Int, Long) -> Unit) {
        var from = 0
        while (from + k <= seq.size()) {
            var kmer = 0L
            var valid = true
            for (i in from until from + k) {
                val c = seq.codeAt(i)
                if (c >= 4) {
                    valid = false
                    break
                }
                kmer = (kmer shl 2) or c.toLong()
            }
            if (valid)
                action(from, kmer)
            from += step
        }
    }
}

/**
 * Gotoh alignment with traceback of the second sequence (read) on the first (reference): the read's
 * unaligned ends cost nothing; the reference's ends cost nothing only where floating. (The aligners
 * at hand give no traceback for affine gaps: search.Aligner is linear, BandedAligner scores only.)
 */
internal object AffineSemiGlobal {
    private const val NEG = Int.MIN_VALUE / 4

    /** The best alignment, or null if none (an empty sequence). */
    fun align(
        scoring: AffineGapAlignmentScoring<NucleotideSequence>,
        seq1: NucleotideSequence, seq2: NucleotideSequence,
        floatingLeft: Boolean, floatingRight: Boolean
    ): Alignment<NucleotideSequence>? {
        val n = seq1.size()
        val m = seq2.size()
        if (n == 0 || m == 0)
            return null
        val open = scoring.gapOpenPenalty
        val ext = scoring.gapExtensionPenalty
        val cols = m + 1
        // h: best score of a path ending at (i, j); e: ending with a deletion (a seq1 letter
        // skipped); f: ending with an insertion (a seq2 letter skipped)
        val h = IntArray((n + 1) * cols)
        val e = IntArray((n + 1) * cols) { NEG }
        val f = IntArray((n + 1) * cols) { NEG }
        fun isStart(i: Int) = i == 0 || floatingLeft
        for (i in 0..n) {
            for (j in 0..m) {
                val c = i * cols + j
                var best = if (isStart(i)) 0 else NEG
                if (i > 0) {
                    e[c] = maxOf(h[c - cols] + open, e[c - cols] + ext)
                    best = maxOf(best, e[c])
                }
                if (j > 0) {
                    f[c] = maxOf(h[c - 1] + open, f[c - 1] + ext)
                    best = maxOf(best, f[c])
                }
                if (i > 0 && j > 0 && h[c - cols - 1] > NEG)
                    best = maxOf(best, h[c - cols - 1] + scoring.getScore(seq1.codeAt(i - 1), seq2.codeAt(j - 1)))
                h[c] = maxOf(best, NEG)
            }
        }
        // end: the last row (any j, the read's rest is free), or any row if the right end floats
        var endI = -1
        var endJ = -1
        var endScore = NEG
        for (i in (if (floatingRight) 0 else n)..n)
            for (j in 0..m)
                if (h[i * cols + j] > endScore) {
                    endScore = h[i * cols + j]; endI = i; endJ = j
                }
        if (endScore <= NEG)
            return null
        val reversed = ArrayList<Int>()
        var i = endI
        var j = endJ
        // 0: in h, 1: in e, 2: in f
        var state = 0
        while (true) {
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
                    if (i > 0 && j > 0 && h[c - cols - 1] > NEG &&
                        v == h[c - cols - 1] + scoring.getScore(seq1.codeAt(i - 1), seq2.codeAt(j - 1))
                    ) {
                        val a = seq1.codeAt(i - 1)
                        val b = seq2.codeAt(j - 1)
                        if (a != b)
                            reversed += MutationInts.substitution(i - 1, a, b)
                        i--; j--
                    } else if (i > 0 && v == e[c]) state = 1
                    else if (j > 0 && v == f[c]) state = 2
                    else if (isStart(i) && v == 0) break
                    else throw IllegalStateException("Broken traceback at ($i, $j)")
                }
            }
        }
        val builder = MutationsBuilder(seq1.alphabet)
        for (idx in reversed.indices.reversed())
            builder.append(reversed[idx])
        return Alignment(seq1, builder.createAndDestroy(), Range(i, endI), Range(j, endJ), endScore.toFloat())
    }
}
