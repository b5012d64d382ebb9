/*
 * Wraps a gene aligner and, after a first alignment, may realign the same query range with one or
 * both boundaries set to float. The best hit's unaligned query head or tail is projected onto its
 * gene and compared with the left or right trigger point, measured in the coordinates of the
 * aligned feature. selectRealigner then picks a left, right or two-sided floating aligner, or the
 * first result is kept. The floating aligners are derived from the wrapped aligner lazily, on
 * first use, while genes and masks go to the wrapped aligner itself. Calling floatLeft or
 * floatRight returns an aligner that floats that side permanently and still watches the other
 * trigger.
 */
package com.fentatro.search

import cc.redberry.primitives.Filter
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.util.BitArray
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.ReferencePoint
import io.lorvivel.core.VDJCGene

class FloatingBoundaryAligner<A : GeneAlignmentHit<NucleotideSequence, VDJCGene>>(
    private val aligner: GeneAligner<NucleotideSequence, VDJCGene, A>,
    private val leftTrigger: ReferencePoint?,
    private val rightTrigger: ReferencePoint?,
    private val feature: GeneFeature) : GeneAligner<NucleotideSequence, VDJCGene, A> {

    /**
     * Built only on first access, so an aligner whose hits never reach a trigger never builds it.
     */
    internal val rightRealigner: GeneAligner<NucleotideSequence, VDJCGene, A> by lazy {
        aligner.floatRight(false)
    }

    internal val leftRealigner: GeneAligner<NucleotideSequence, VDJCGene, A> by lazy {
        aligner.floatLeft(false)
    }

    private val bothRealigner: GeneAligner<NucleotideSequence, VDJCGene, A> by lazy {
        aligner.floatLeft(false).floatRight(false)
    }

    init {
        // At least one trigger is required, and each trigger that is set needs the wrapped aligner
        // to support floating on that side; otherwise construction fails with
        // IllegalStateException.
        check(leftTrigger != null || rightTrigger != null)
        if (leftTrigger != null) check(aligner.canFloatLeft())
        if (rightTrigger != null) check(aligner.canFloatRight())
    }

    override fun align(sequence: NucleotideSequence) =
        alignNucleotides(sequence, 0, sequence.size())

    override fun align(sequence: NucleotideSequence, from: Int, to: Int) =
        alignNucleotides(sequence, from, to)

    private fun alignNucleotides(sequence: NucleotideSequence, from: Int, to: Int) =
        alignNucleotidesWithMask(sequence, from, to, null)

    override fun mask(cf: Filter<in VDJCGene>) = aligner.mask(cf)

    override fun alignWithMask(sequence: NucleotideSequence, from: Int, to: Int, mask: BitArray?) =
        alignNucleotidesWithMask(sequence, from, to, mask)

    private fun alignNucleotidesWithMask(sequence: NucleotideSequence, from: Int, to: Int, mask: BitArray?): AlignmentResult<A> {
        val result = aligner.alignWithMask(sequence, from, to, mask)
        // With no hits there is no best gene to measure against the triggers, so the first result
        // is returned as is.
        if (!result.hasHits())
            return result

        val gene = result.bestHit().payload()
        val alignment = result.bestHit().alignment()

        // The realigned result replaces the first one entirely and uses the same range and mask.
        val realigner = selectRealigner(gene, alignment, from, to) ?: return result
        return realigner.alignWithMask(sequence, from, to, mask)
    }

    /** Picks the aligner with floating boundaries to realign with, or null if no realignment is needed. */
    private fun selectRealigner(gene: VDJCGene, alignment: Alignment<NucleotideSequence>, from: Int, to: Int): GeneAligner<NucleotideSequence, VDJCGene, A>? {
        // unaligned query tail projected onto the gene ends at or before the right trigger point
        val rm = rightTrigger?.run {
            // Example: to = 100, query aligned up to 90 and gene aligned up to 200 project the
            // tail to 210, so a trigger at 215 selects right floating and one at 205 does not. A
            // query aligned to its very end never triggers.
            aligner.canFloatRight() && to != alignment.queryRange.to && alignment.geneRange.to + (to - alignment.queryRange.to) <= gene.partitioning.getRelativePosition(feature, this)
        } ?: false

        // unaligned query head projected onto the gene starts at or after the left trigger point
        val lm = leftTrigger?.run {
            // Example: from = 0, query aligned from 5 and gene aligned from 20 project the head to
            // 15, which meets a trigger at 10.
            aligner.canFloatLeft() && from != alignment.queryRange.from && alignment.geneRange.from - (alignment.queryRange.from - from) >= gene.partitioning.getRelativePosition(feature, this)
        } ?: false

        // When both sides qualify, the two-sided aligner is used instead of either one-sided
        // aligner.
        return if (lm && rm) bothRealigner
        else if (rm) rightRealigner
        else if (lm) leftRealigner
        else null
    }

    override fun addGene(sequence: NucleotideSequence, gene: VDJCGene) {
        aligner.addGene(sequence, gene)
    }

    override fun floatLeft(floatWhenNotAbsoluteScore: Boolean): GeneAligner<NucleotideSequence, VDJCGene, A> {
        // Floating a side that already has a trigger fails with IllegalArgumentException.
        // Otherwise the trigger on the other side is kept by wrapping the floated aligner in a new
        // instance.
        require(leftTrigger == null) { "floating point already set" }
        val ga = aligner.floatLeft(floatWhenNotAbsoluteScore)
        return when (rightTrigger) {
            null -> ga
            else -> FloatingBoundaryAligner(ga, null, rightTrigger, feature)
        }
    }

    override fun floatRight(floatWhenNotAbsoluteScore: Boolean): GeneAligner<NucleotideSequence, VDJCGene, A> {
        require(rightTrigger == null) { "floating point already set" }
        val ga = aligner.floatRight(floatWhenNotAbsoluteScore)
        return when (leftTrigger) {
            null -> ga
            else -> FloatingBoundaryAligner(ga, leftTrigger, null, feature)
        }
    }

    override fun canFloatLeft() = aligner.canFloatLeft()

    override fun canFloatRight() = aligner.canFloatRight()
}
