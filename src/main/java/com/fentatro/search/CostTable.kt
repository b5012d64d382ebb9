package com.fentatro.search

import com.fentatro.core.sequence.Alphabet

/** Bit costs of the pattern matchers. */
object CostTable {
    /** Bits lost by substituting a basic letter: log2 of the number of basic letters. */
    @JvmStatic
    fun substitutionCost(alphabet: Alphabet<*>): Double = alphabet.scoreTables[0]

    /** Bits carried by a position matched by a letter standing for k basic letters, at index k - 1. */
    @JvmStatic
    fun wildcardCosts(alphabet: Alphabet<*>): DoubleArray = alphabet.scoreTables
}
