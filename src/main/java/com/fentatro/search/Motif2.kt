package com.fentatro.search

import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence

/** A motif ready for search: its [sequenceMotif] and the substitution limit of its bitap form. */
class Motif2<S : Sequence<S>>(
    val sequenceMotif: SequenceMotif<S>,
    val bitapParameter: Int
) {
    /** The same motif, as the trimmable matcher names it. */
    val pattern: SequenceMotif<S> get() = sequenceMotif

    /** Bits each position carries when matched. */
    val costs: DoubleArray = DoubleArray(sequenceMotif.size()) { sequenceMotif.bitsAt(it) }

    /** Bits a substituted position keeps: none, so a substitution costs the position's whole [costs] entry. */
    fun bitScoreAt(position: Int): Double = 0.0

    override fun toString(): String = sequenceMotif.toString()

    companion object {
        /** Parses [motif] (letters and wildcards of [alphabet]); substitutions are limited only by its length. */
        @JvmStatic
        fun <S : Sequence<S>> create(alphabet: Alphabet<S>, motif: String): Motif2<S> =
            Motif2(SequenceMotif(alphabet, Array(motif.length) { alphabet.symbolToWildcard(motif[it]) }), motif.length)
    }
}
