package com.fentatro.search

import com.fentatro.core.sequence.ArraySequenceBuilder
import com.fentatro.core.sequence.NucleotideSequence

/**
 * Builder of [NucleotideSequence]s, made by [NucleotideAlphabet.createBuilder].
 */
class NucleotideSequenceBuilder : ArraySequenceBuilder<NucleotideSequence>() {
    override fun create(codes: ByteArray): NucleotideSequence = NucleotideSequence.wrap(codes)
}
