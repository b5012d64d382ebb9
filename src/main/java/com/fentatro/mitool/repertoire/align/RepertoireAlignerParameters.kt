/*
 * Supplies the default k-mer aligner settings as a KAlignerParameters2 built from fixed positional
 * values.
 */
package com.fentatro.mitool.repertoire.align

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.kaligner2.KAlignerParameters2
import com.fentatro.core.sequence.NucleotideSequence

/**
 * Factory for the default k-mer aligner parameter set.
 */
object RepertoireAlignerParameters {

    /**
     * Each call builds a new object, and the arguments are positional, so their order must match
     * the constructor. The scoring arguments evaluate to 10, -19, -62 and -11.
     */
    fun default() = KAlignerParameters2(
        8,
        1,
        false,
        false,
        112 - 10,
        -38,
        113 - 10,
        0.81f,
        108 - 10,
        -14,
        -82,
        8,
        8,
        8,
        11,
        4,
        4,
        0,
        150,
        0.8f,
        2,
        AffineGapAlignmentScoring(NucleotideSequence.ALPHABET, 5 * 2, -19, -31 * 2, -11)
    )
}
