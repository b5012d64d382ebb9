package com.fentatro.search

/** Nucleotide code tables. */
object NucleotideCodes {
    /** The code of the complementary letter (wildcards included), see [NucleotideAlphabet.wildcardCode]. */
    @JvmStatic
    fun wildcardCode(code: Byte): Byte = NucleotideAlphabet.wildcardCode(code)
}
