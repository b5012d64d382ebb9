package com.fentatro.search

import cc.redberry.primitives.Filter
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.util.BitArray
import io.lorvivel.core.VDJCGene

/**
 * Keeps, of the hits of [aligner], those scoring at least [relativeScore] of the top hit. With no
 * aligner (no genes of the type) there are never hits.
 */
class ScoringGeneAligner(
    private val aligner: GeneAligner<NucleotideSequence, VDJCGene, *>?,
    private val relativeScore: Float
) : GeneAligner<NucleotideSequence, VDJCGene, GeneAlignmentHit<NucleotideSequence, VDJCGene>> {
    override fun alignWithMask(sequence: NucleotideSequence, from: Int, to: Int, mask: BitArray?): AlignmentResult<GeneAlignmentHit<NucleotideSequence, VDJCGene>> {
        val hits: MutableList<GeneAlignmentHit<NucleotideSequence, VDJCGene>> =
            aligner?.alignWithMask(sequence, from, to, mask)?.hits?.toMutableList() ?: ArrayList()
        if (hits.isNotEmpty()) {
            val threshold = hits[0].alignment.score * relativeScore
            hits.retainAll { it.alignment.score >= threshold }
        }
        return AlignmentResult(hits)
    }

    override fun mask(cf: Filter<in VDJCGene>): BitArray = aligner?.mask(cf) ?: BitArray(0)

    override fun addGene(sequence: NucleotideSequence, gene: VDJCGene) {
        checkNotNull(aligner).addGene(sequence, gene)
    }

    override fun floatLeft(floatWhenNotAbsoluteScore: Boolean) =
        ScoringGeneAligner(aligner?.floatLeft(floatWhenNotAbsoluteScore), relativeScore)

    override fun floatRight(floatWhenNotAbsoluteScore: Boolean) =
        ScoringGeneAligner(aligner?.floatRight(floatWhenNotAbsoluteScore), relativeScore)

    override fun canFloatLeft() = aligner?.canFloatLeft() ?: false

    override fun canFloatRight() = aligner?.canFloatRight() ?: false
}
