package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence

/** A distance between two sequences. */
fun interface SequenceDistance {
    fun compute(first: NucleotideSequence, second: NucleotideSequence): Double
}
