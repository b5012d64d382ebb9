package com.fentatro.core.sequence

import com.fentatro.core.Range
import com.fentatro.core.motif.Motif
import com.fentatro.search.NucleotideAlphabet
import com.fentatro.search.SequenceMotif

/**
 * DNA sequence with IUPAC wildcards; codes are those of [NucleotideAlphabet] (A=0, G=1, C=2,
 * T=3, wildcards above).
 */
class NucleotideSequence private constructor(
    private val codes: ByteArray,
    @Suppress("UNUSED_PARAMETER") owned: Boolean
) : Sequence<NucleotideSequence>() {
    /** Parses the text (case-insensitive); throws IllegalArgumentException on a non-IUPAC symbol. */
    constructor(sequence: String) : this(ALPHABET.parse(sequence).codes, true)

    /** Copies the codes. */
    constructor(codes: ByteArray) : this(codes.clone(), true)

    override fun getAlphabet(): NucleotideAlphabet = ALPHABET

    override fun size(): Int = codes.size

    override fun codeAt(position: Int): Byte = codes[position]

    override fun getRange(from: Int, to: Int): NucleotideSequence {
        if (from == 0 && to == codes.size) return this
        return NucleotideSequence(codes.copyOfRange(from, to), true)
    }

    /** Sub-sequence of the range; a reversed range gives the reverse complement of it. */
    override fun getRange(range: Range): NucleotideSequence {
        val sub = getRange(range.lower, range.upper)
        return if (range.isReverse) sub.reverseComplement else sub
    }

    /** This sequence followed by [other]. */
    fun concatenate(other: NucleotideSequence): NucleotideSequence =
        if (other.codes.isEmpty()) this
        else if (codes.isEmpty()) other
        else NucleotideSequence(codes + other.codes, true)

    fun containsWildcards(): Boolean = codes.any { ALPHABET.isWildcard(it) }

    /** Motif of exactly these letters, a wildcard standing for each letter it allows. */
    fun toMotif(): Motif<NucleotideSequence> =
        Motif(SequenceMotif(ALPHABET, Array(codes.size) { ALPHABET.codeToWildcard(codes[it]) }))

    /** Complementary strand read 5' to 3': reversed, each letter replaced by its complement. */
    val reverseComplement: NucleotideSequence
        get() = NucleotideSequence(ByteArray(codes.size) { complement(codes[codes.size - 1 - it]) }, true)

    companion object {
        @JvmField
        val ALPHABET: NucleotideAlphabet = NucleotideAlphabet.instance

        @JvmField
        val EMPTY = NucleotideSequence(ByteArray(0), true)

        /** Complement of a basic letter or wildcard code (A<->T, G<->C, R<->Y, ...). */
        internal fun complement(code: Byte): Byte = NucleotideAlphabet.wildcardCode(code)

        /** Sequence owning [codes], without a copy (for builders). */
        internal fun wrap(codes: ByteArray) = NucleotideSequence(codes, true)
    }
}
