package com.fentatro.mitool.repertoire.align

import com.fentatro.core.PairedEndReadsLayout
import com.fentatro.core.merger.MergerParameters
import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.repertoire.AlignFilterParams
import com.fentatro.search.ParentAligner
import com.fentatro.search.ReadMerger

/**
 * Aligns the reads of a record (one read, or the R1 and R2 mates) to the parents as one fragment:
 * mates are merged by their overlap without the parent (reference-free) when they overlap, else joined
 * through their alignments on the same parent (parent-anchored), else the better mate is taken alone.
 * The fragment's alignment must pass [filter].
 */
class FragmentAligner(
    private val aligner: ParentAligner,
    private val merger: MergerParameters,
    private val filter: AlignFilterParams
) {
    private val readMerger = ReadMerger(merger)

    /** What came of a record. */
    sealed class Result {
        class Aligned(val mergeKind: MergeKind, val alignment: Fragment) : Result()
        class NotAligned(val reason: NotAlignedReason) : Result()
    }

    /**
     * An aligned fragment: [target] is the (merged) read in the parent's orientation, the second
     * sequence of the [hit]'s alignment; [single] if it comes from one read only.
     */
    class Fragment(val hit: ParentAligner.Hit, val target: NSequenceWithQuality, val single: Boolean)

    /** Aligns one read or two mates (R1, R2 as sequenced). */
    fun align(reads: List<NSequenceWithQuality>): Result {
        require(reads.size in 1..2) { "One read or two mates expected, got ${reads.size}" }
        if (reads.size == 1)
            return alignWhole(reads[0], MergeKind.SINGLE_MATE, true)
        val r1 = reads[0]
        val r2 = if (merger.partsLayout == PairedEndReadsLayout.Opposite) reads[1].getReverseComplement() else reads[1]
        readMerger.merge(NSQTuple(arrayOf(r1, reads[1]))).takeIf { it.isSuccessful() }
            ?.let { return alignWhole(it.overlappedSequence, MergeKind.REFERENCE_FREE, false) }

        // each mate may cover a part of the parent only
        val h1 = aligner.align(r1.sequence, floatingLeft = true, floatingRight = true).firstOrNull()
        val h2 = aligner.align(r2.sequence, floatingLeft = true, floatingRight = true).firstOrNull()
        if (h1 == null && h2 == null)
            return Result.NotAligned(NotAlignedReason.NoAlignment)
        if (h1 != null && h2 != null && h1.parentIndex == h2.parentIndex && h1.reverse == h2.reverse) {
            val joined = joinOnParent(oriented(r1, h1) to h1, oriented(r2, h2) to h2)
            if (joined != null) {
                val hit = aligner.align(h1.parentIndex, joined.sequence, h1.reverse)
                    ?: return Result.NotAligned(NotAlignedReason.NoAlignment)
                return accept(hit, joined, MergeKind.PARENT_ANCHORED, false)
            }
        }
        val (read, mateHit) = if (h2 == null || h1 != null && h1.alignment.score >= h2.alignment.score) r1 to h1!! else r2 to h2
        val target = oriented(read, mateHit)
        val hit = aligner.align(mateHit.parentIndex, target.sequence, mateHit.reverse)
            ?: return Result.NotAligned(NotAlignedReason.NoAlignment)
        return accept(hit, target, MergeKind.SINGLE_MATE, true)
    }

    /** [read] aligned as a whole on the best parent, with either strand. */
    private fun alignWhole(read: NSequenceWithQuality, kind: MergeKind, single: Boolean): Result {
        val hit = aligner.align(read.sequence).firstOrNull() ?: return Result.NotAligned(NotAlignedReason.NoAlignment)
        return accept(hit, oriented(read, hit), kind, single)
    }

    private fun oriented(read: NSequenceWithQuality, hit: ParentAligner.Hit): NSequenceWithQuality =
        if (hit.reverse) read.getReverseComplement() else read

    /**
     * The two oriented mates as one read when their parent ranges overlap or touch: the upstream mate up
     * to where the downstream one starts on the parent, then the downstream one; null otherwise.
     */
    private fun joinOnParent(
        a: Pair<NSequenceWithQuality, ParentAligner.Hit>,
        b: Pair<NSequenceWithQuality, ParentAligner.Hit>
    ): NSequenceWithQuality? {
        val (first, second) = if (a.second.alignment.sequence1Range.lower <= b.second.alignment.sequence1Range.lower) a to b else b to a
        val r1 = first.second.alignment.sequence1Range
        val r2 = second.second.alignment.sequence1Range
        if (r2.lower > r1.upper || r2.upper <= r1.upper)
            return null
        val cut = first.second.alignment.convertToSeq2Position(r2.lower).let { if (it < 0) -it - 1 else it }
        return first.first.getRange(0, cut)
            .concatenate(second.first.getRange(second.second.alignment.sequence2Range.lower, second.first.size()))
    }

    /** The fragment if its alignment passes the coverage bounds and [filter]. */
    private fun accept(hit: ParentAligner.Hit, target: NSequenceWithQuality, kind: MergeKind, single: Boolean): Result {
        val reason = rejection(hit, target)
        return if (reason != null) Result.NotAligned(reason) else Result.Aligned(kind, Fragment(hit, target, single))
    }

    private fun rejection(hit: ParentAligner.Hit, target: NSequenceWithQuality): NotAlignedReason? {
        val alignment = hit.alignment
        val covered = hit.coveredRange()
        val parentSize = aligner.parents[hit.parentIndex].seq.size()
        if (!aligner.params.floatingLeftBound && covered.lower > 0 ||
            !aligner.params.floatingRightBound && covered.upper < parentSize
        )
            return NotAlignedReason.IncompleteParentCoverage
        val mutations = alignment.mutations.size()
        if (filter.maxMutations >= 0 && mutations > filter.maxMutations ||
            filter.maxMutationFraction >= 0 && mutations > filter.maxMutationFraction * alignment.sequence1Range.length()
        )
            return NotAlignedReason.TooManyMutations
        if (filter.maxIndels >= 0 && alignment.mutations.countOfIndels() > filter.maxIndels)
            return NotAlignedReason.TooManyIndels
        if (target.quality.minValue(alignment.sequence2Range.lower, alignment.sequence2Range.upper) < filter.minBaseQuality)
            return NotAlignedReason.LowBaseQuality
        return null
    }
    /**
     * What a value is aligned or cut by: pattern anchors ('^', '$') and the tag shortcuts of old
     * *.mic headers (an immediate tag or a tag found in the read).
     */
    interface AlignmentTarget

    /** How an aligned fragment was obtained. */
    enum class MergeKind {
        /** Mates merged by their overlap, without the parent. */
        REFERENCE_FREE,

        /** Mates merged through their alignments on the parent. */
        PARENT_ANCHORED,

        /** Only one mate (or a single read) aligned. */
        SINGLE_MATE
    }

    /** Why a fragment was not aligned; report keys use the names. */
    enum class NotAlignedReason {
        /** No parent alignment found. */
        NoAlignment,

        /** The alignment does not cover the whole parent. */
        IncompleteParentCoverage,

        /** More mutations than the filter's maxMutations / maxMutationFraction. */
        TooManyMutations,

        /** More indels than the filter's maxIndels. */
        TooManyIndels,

        /** Aligned-region bases below the filter's minBaseQuality. */
        LowBaseQuality
    }
}
