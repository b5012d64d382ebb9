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
            while (k < mutations.size() && MutationCodes.type(mutations.getMutation(k)) == MutationCodes.DELETION &&
                MutationCodes.position(mutations.getMutation(k)) == from
            ) {
                from++; k++
            }
            var l = mutations.size() - 1
            while (l >= k && MutationCodes.type(mutations.getMutation(l)) == MutationCodes.DELETION &&
                MutationCodes.position(mutations.getMutation(l)) == to - 1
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
 * Gotoh alignment of the second sequence (read) on the first (reference): the read's unaligned ends
 * cost nothing; the reference's ends cost nothing only where floating.
 */
internal object AffineSemiGlobal {
    /** The best alignment, or null if none (an empty sequence). */
    fun align(
        scoring: AffineGapAlignmentScoring<NucleotideSequence>,
        seq1: NucleotideSequence, seq2: NucleotideSequence,
        floatingLeft: Boolean, floatingRight: Boolean
    ): Alignment<NucleotideSequence>? {
        if (seq1.size() == 0 || seq2.size() == 0)
            return null
        val alignment = PairwiseAligner.align(scoring, scoring.gapOpenPenalty, scoring.gapExtensionPenalty, seq1, seq2,
            0, seq1.size(), 0, seq2.size(), floatingLeft, floatingRight, true, true)
        return if (alignment.score == Float.NEGATIVE_INFINITY) null else alignment
    }
}
