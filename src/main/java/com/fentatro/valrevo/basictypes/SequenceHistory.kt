package com.fentatro.valrevo.basictypes

import com.fentatro.search.ReadTarget

/** Where the sequence of an alignment target came from: a read, or two merged sequences. */
sealed class SequenceHistory {
    /** How two sequences were found to overlap. */
    enum class OverlapType { SequenceOverlap, AlignmentOverlap }

    /** Read [index] of the read pair [readId]; [isReverseComplement] if the target is the read's reverse complement. */
    class RawSequence(
        val readId: Long,
        val index: ReadIndex,
        val length: Int,
        val weight: Double
    ) : SequenceHistory() {
        constructor(readId: Long, readIndex: Byte, isReverseComplement: Boolean, length: Int, weight: Double) :
                this(readId, ReadIndex(readIndex, isReverseComplement), length, weight)

        companion object {
            /** One history per target of [target], in target order. */
            @JvmStatic
            fun of(readId: Long, target: ReadTarget, weight: Double): Array<SequenceHistory> =
                Array(target.target.size) { i ->
                    RawSequence(readId, target.readIndices[i].toByte(), target.reverseComplemented[i], target.target[i].size(), weight)
                }
        }
    }

    /** The index of a read in its pair, and whether the target holds it reverse-complemented. */
    data class ReadIndex(val index: Byte, val isReverseComplement: Boolean)

    /** [left] and [right] merged, [right] starting at [offset] of [left], with [mismatches] in the overlap. */
    class Merge(
        val overlapType: OverlapType,
        val left: SequenceHistory,
        val right: SequenceHistory,
        val offset: Int,
        val mismatches: Int
    ) : SequenceHistory()
}
