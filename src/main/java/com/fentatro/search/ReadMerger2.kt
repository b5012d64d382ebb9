package com.fentatro.search

import com.fentatro.core.merger.MergerParameters
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.Sequence
import com.fentatro.valrevo.vdjaligners.VDJCAlignerParameters
import io.lorvivel.core.GeneType

/**
 * Merges two targets of one strand by their alignments: where the top hit of a gene type aligns
 * the same gene position on both, the second target is placed at the offset that puts the two
 * positions together. Reads that agree there with [minimalIdentity] are merged; otherwise the
 * gene's top hit sequences conflict.
 */
class ReadMerger2(
    private val mergerParameters: MergerParameters,
    @Suppress("unused") private val alignerParameters: VDJCAlignerParameters,
    private val minimalIdentity: Float
) {
    /** The merged read. */
    class MergedRead(private val sequence: NSequenceWithQuality) {
        fun toSequence() = sequence
    }

    class Result(
        val merged: Boolean,
        private val read: NSequenceWithQuality?,
        /** Where the second target starts in the first. */
        val offset: Int,
        val mismatches: Int,
        private val conflict: GeneType?
    ) {
        /** The gene type whose top hit sequences conflict; only with [hasGeneConflict]. */
        val conflictGeneType: GeneType get() = checkNotNull(conflict)

        fun isMerged() = merged

        fun hasGeneConflict() = conflict != null

        fun checkMerged() = check(merged) { "Reads were not merged" }

        fun mergedRead() = MergedRead(checkNotNull(read))
    }

    /** [strict] the identity must also hold when only a V or C hit places the reads (not used: every type is treated alike). */
    fun <S : Sequence<S>> merge(left: AlignmentSideView<S>, right: AlignmentSideView<S>, @Suppress("UNUSED_PARAMETER") strict: Boolean): Result {
        for (type in GeneType.VJC_REFERENCE) {
            val l = left.topAlignment(type) ?: continue
            val r = right.topAlignment(type) ?: continue
            val common = l.sequence1Range.intersection(r.sequence1Range) ?: continue
            if (common.isEmpty) continue
            val position = common.lower
            val inLeft = l.convertToSeq2Position(position)
            val inRight = r.convertToSeq2Position(position)
            if (inLeft < 0 || inRight < 0) continue
            val offset = inLeft - inRight
            if (offset < 0) continue
            val first = left.sequence
            val second = right.sequence
            val overlap = minOf(first.size() - offset, second.size())
            if (overlap <= 0) continue
            val mismatches = ReadMerger.countMismatches(first.sequence, second.sequence, offset, overlap)
            if ((overlap - mismatches).toFloat() / overlap < minimalIdentity)
                return Result(false, null, offset, mismatches, type)
            return Result(true, ReadMerger.mergeReads(mergerParameters, first, second, offset), offset, mismatches, null)
        }
        return Result(false, null, -1, -1, null)
    }
}
