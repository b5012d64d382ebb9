/*
 * Wraps a sequence with qualities as a non-terminal Rank: next() drops the qualities and steps
 * down to a NucleotideTagValue of the bare sequence, which is terminal.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality

/**
 * Sequence-with-quality tag value
 */
@SerializedBy(com.fentatro.mitool.tag.IO.SequenceAndQualityTagValueSerializer::class)
public class SequenceQualityTagValue(public val data: NSequenceWithQuality) : Rank {
    override val isTerminal: Boolean
        get() = false

    override fun next(): Rank = NucleotideTagValue(data.sequence)

    override fun toString(): String = data.toString()

    override fun hashCode(): Int = data.hashCode()
    override fun equals(other: Any?): Boolean =
        when (other) {
            is SequenceQualityTagValue -> data == other.data
            else -> false
        }

    override fun compareTo(other: Rank): Int {
        // Comparing with any other Rank type throws ClassCastException; order follows the wrapped
        // data's own comparison.
        other as SequenceQualityTagValue
        return data.compareTo(other.data)
    }
}
