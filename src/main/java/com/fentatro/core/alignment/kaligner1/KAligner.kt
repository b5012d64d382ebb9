package com.fentatro.core.alignment.kaligner1

import cc.redberry.primitives.Filter
import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.AlignmentResult
import com.fentatro.search.GeneAligner
import com.fentatro.search.GeneAlignmentResult
import com.fentatro.search.PairwiseAligner
import com.fentatro.util.BitArray
import io.lorvivel.core.VDJCGene

/**
 * Aligns a read range on every gene by dynamic programming: the read's ends are free, the gene's
 * ends only where floating. Hits score at least [absoluteMinScore] and [relativeMinScore] of the
 * best hit; at most [maxHits] are kept, best first. Floating copies share the gene list.
 */
class KAligner private constructor(
    private val scoring: AlignmentScoring<NucleotideSequence>,
    private val floatingLeft: Boolean,
    private val floatingRight: Boolean,
    private val absoluteMinScore: Int,
    private val relativeMinScore: Float,
    private val maxHits: Int,
    private val genes: MutableList<Pair<NucleotideSequence, VDJCGene>>
) : GeneAligner<NucleotideSequence, VDJCGene, GeneAlignmentResult> {
    constructor(
        scoring: AlignmentScoring<NucleotideSequence>, floatingLeft: Boolean, floatingRight: Boolean,
        absoluteMinScore: Int, relativeMinScore: Float, maxHits: Int
    ) : this(scoring, floatingLeft, floatingRight, absoluteMinScore, relativeMinScore, maxHits, ArrayList())

    private val open: Int
    private val extension: Int

    init {
        when (scoring) {
            is LinearGapAlignmentScoring -> { open = scoring.gapPenalty; extension = scoring.gapPenalty }
            is AffineGapAlignmentScoring -> { open = scoring.gapOpenPenalty; extension = scoring.gapExtensionPenalty }
            else -> throw IllegalArgumentException("Unsupported scoring: $scoring")
        }
    }

    override fun alignWithMask(sequence: NucleotideSequence, from: Int, to: Int, mask: BitArray?): AlignmentResult<GeneAlignmentResult> {
        val hits = ArrayList<GeneAlignmentResult>()
        for ((index, entry) in genes.withIndex()) {
            if (mask != null && !mask.get(index)) continue
            val (geneSequence, gene) = entry
            val alignment = PairwiseAligner.align(scoring, open, extension, geneSequence, sequence,
                0, geneSequence.size(), from, to, floatingLeft, floatingRight, true, true)
            if (alignment.score >= absoluteMinScore && !alignment.sequence2Range.isEmpty)
                hits += GeneAlignmentResult(alignment, gene)
        }
        hits.sortByDescending { it.alignment.score }
        val threshold = if (hits.isEmpty()) 0f else hits[0].alignment.score * relativeMinScore
        return AlignmentResult(hits.filter { it.alignment.score >= threshold }.take(maxHits).toMutableList())
    }

    override fun mask(cf: Filter<in VDJCGene>): BitArray {
        val mask = BitArray(genes.size)
        for ((index, entry) in genes.withIndex())
            if (cf.accept(entry.second)) mask.set(index)
        return mask
    }

    override fun addGene(sequence: NucleotideSequence, gene: VDJCGene) {
        genes += sequence to gene
    }

    /** The threshold flag is not used: floating does not depend on how the scores are set here. */
    override fun floatLeft(floatWhenNotAbsoluteScore: Boolean): KAligner =
        KAligner(scoring, true, floatingRight, absoluteMinScore, relativeMinScore, maxHits, genes)

    override fun floatRight(floatWhenNotAbsoluteScore: Boolean): KAligner =
        KAligner(scoring, floatingLeft, true, absoluteMinScore, relativeMinScore, maxHits, genes)

    override fun canFloatLeft() = !floatingLeft

    override fun canFloatRight() = !floatingRight
}
