package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence

/** The allowed values of a tag. */
class TagWhitelist(private val sequences: SequenceMatcher) {
    operator fun contains(sequence: NucleotideSequence): Boolean = sequences.matches(sequence)
}
