package com.fentatro.search

import cc.redberry.primitives.Filter
import com.fentatro.core.sequence.Sequence
import com.fentatro.util.BitArray

/**
 * Aligns a query on a set of references (genes, added with [addGene]) and gives the hits best
 * first. A mask has one bit a reference, in the order they were added; only set references are
 * tried (null: all).
 */
interface GeneAligner<S : Sequence<S>, G : Any, A : GeneAlignmentHit<S, G>> {
    fun align(sequence: S): AlignmentResult<A> = alignWithMask(sequence, 0, sequence.size(), null)

    /** Hits on `sequence[from, to)`, positions counted in the whole sequence. */
    fun align(sequence: S, from: Int, to: Int): AlignmentResult<A> = alignWithMask(sequence, from, to, null)

    fun align(sequence: S, from: Int, to: Int, mask: BitArray?): AlignmentResult<A> =
        alignWithMask(sequence, from, to, mask)

    /** The same as [align] with a mask. */
    fun alignRange(sequence: S, from: Int, to: Int, mask: BitArray?): AlignmentResult<A> =
        alignWithMask(sequence, from, to, mask)

    fun alignWithMask(sequence: S, from: Int, to: Int, mask: BitArray?): AlignmentResult<A>

    /** The mask of the references that [cf] accepts. */
    fun mask(cf: Filter<in G>): BitArray

    fun addGene(sequence: S, gene: G)

    /** An aligner of the same references whose alignments may start inside a reference. */
    fun floatLeft(floatWhenNotAbsoluteScore: Boolean): GeneAligner<S, G, A>

    /** An aligner of the same references whose alignments may end inside a reference. */
    fun floatRight(floatWhenNotAbsoluteScore: Boolean): GeneAligner<S, G, A>

    fun canFloatLeft(): Boolean

    fun canFloatRight(): Boolean
}
