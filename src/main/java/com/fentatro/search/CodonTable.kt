package com.fentatro.search

import com.fentatro.core.sequence.AminoAcidSequence

/** The standard genetic code. */
object CodonTable {
    /** Amino acid code of the codon of three nucleotide codes (wildcards give the covering letter). */
    @JvmStatic
    fun aminoAcidOf(n1: Byte, n2: Byte, n3: Byte): Byte = AminoAcidSequence.aminoAcidOf(n1, n2, n3)
}
