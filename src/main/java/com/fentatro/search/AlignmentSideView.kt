package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.Sequence
import com.fentatro.valrevo.basictypes.VDJCAlignments
import io.lorvivel.core.GeneType

/** One target of an alignment record: its sequence and the hits' alignments on it. */
class AlignmentSideView<S : Sequence<S>>(val alignments: VDJCAlignments, val index: Int) {
    val sequence: NSequenceWithQuality get() = alignments.targets[index]

    /** The alignment of the top hit of [type] on this target, or null. */
    fun topAlignment(type: GeneType): Alignment<com.fentatro.core.sequence.NucleotideSequence>? =
        alignments.getBestHit(type)?.alignments?.getOrNull(index)
}
