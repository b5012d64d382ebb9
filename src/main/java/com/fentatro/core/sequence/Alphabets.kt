package com.fentatro.core.sequence

/**
 * The alphabets by their [Alphabet.id], for the binary serializers.
 */
object Alphabets {
    @JvmStatic
    fun byId(id: Byte): Alphabet<*> = when (id) {
        NucleotideSequence.ALPHABET.id -> NucleotideSequence.ALPHABET
        AminoAcidSequence.ALPHABET.id -> AminoAcidSequence.ALPHABET
        else -> throw IllegalArgumentException("Unknown alphabet id: $id")
    }
}
