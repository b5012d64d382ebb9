/*
 * Wraps a nucleotide sequence as a terminal Rank; it is what SequenceQualityTagValue.next() steps
 * down to, and equality, hashing and order all follow the wrapped sequence.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence

/**
 * Nucleotide sequence tag value
 */
@SerializedBy(com.fentatro.mitool.tag.IO.SequenceTagValueSerializer::class)
public class NucleotideTagValue(public val sequence: NucleotideSequence) : Rank {
    override val isTerminal: Boolean
        get() = true

    override fun next(): Rank = this

    override fun toString(): String = sequence.toString()

    override fun hashCode(): Int = sequence.hashCode()
    override fun equals(other: Any?): Boolean =
        when (other) {
            is NucleotideTagValue -> sequence == other.sequence
            else -> false
        }

    override fun compareTo(other: Rank): Int {
        // Any other Rank type makes this cast throw ClassCastException.
        other as NucleotideTagValue
        return sequence.compareTo(other.sequence)
    }
}
