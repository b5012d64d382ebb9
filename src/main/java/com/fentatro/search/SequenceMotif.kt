package com.fentatro.search

import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence

/**
 * Fixed-length motif over [alphabet]; each position is a letter or a wildcard standing for a set of
 * basic letters. A target letter fits a position when the position's letter matches its code.
 */
class SequenceMotif<S : Sequence<S>>(
    val alphabet: Alphabet<S>,
    private val letters: Array<NucleotideCodeInfo>
) {
    /** Bits carried by a position allowing k basic letters, at index k - 1. */
    val costArray: DoubleArray get() = alphabet.scoreTables

    fun size(): Int = letters.size

    fun allows(code: Byte, position: Int): Boolean = letters[position].matches(code)

    /** Number of basic letters the position allows. */
    fun allowedBasicCodes(position: Int): Int = letters[position].basicSize

    /** Bits a matched position carries: log2(basicSize / allowed letters). */
    fun bitsAt(position: Int): Double = costArray[letters[position].basicSize - 1]

    /** Bits of an exact match of the whole motif. */
    fun matchBitScore(): Double = letters.indices.sumOf { bitsAt(it) }

    /** Bitap form of the motif, scanning with at most [maxSubstitutions] substitutions. */
    fun toBitapPattern(maxSubstitutions: Int): BitapPattern<S> = BitapPattern(this, maxSubstitutions)

    override fun toString(): String = letters.joinToString("") { it.symbol.toString() }
}
