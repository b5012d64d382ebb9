package com.fentatro.core.motif

import com.fentatro.core.sequence.Sequence
import com.fentatro.search.SequenceMotif

/**
 * Fixed-length motif of letters and wildcards, checked position by position against a sequence.
 */
class Motif<S : Sequence<S>>(private val sequenceMotif: SequenceMotif<S>) {
    fun size(): Int = sequenceMotif.size()

    /**
     * True when every position of the motif allows the letter of [sequence] at [from] plus that
     * position; false when the sequence ends before the motif does.
     */
    fun matches(sequence: S, from: Int): Boolean {
        if (from + size() > sequence.size()) return false
        for (i in 0 until size())
            if (!sequenceMotif.allows(sequence.codeAt(from + i), i)) return false
        return true
    }

    override fun toString(): String = sequenceMotif.toString()
}
