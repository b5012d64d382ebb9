package com.fentatro.core.alignment

import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence

/**
 * Substitution matrix plus a gap score that grows linearly: a gap of length k scores k * [gapPenalty]
 * (penalties are negative scores).
 */
class LinearGapAlignmentScoring<S : Sequence<S>>(
    alphabet: Alphabet<S>,
    subsMatrix: IntArray,
    val gapPenalty: Int
) : AbstractMatrixAlignmentScoring<S>(alphabet, subsMatrix) {
    /** One [match] score for equal letters and one [mismatch] score for all other pairs. */
    constructor(alphabet: Alphabet<S>, match: Int, mismatch: Int, gapPenalty: Int)
            : this(alphabet, ScoringMatrices.symmetric(alphabet, match, mismatch), gapPenalty)

    companion object {
        /** The NUC.4.4 scores of nucleotide BLAST: match 5, mismatch -4. */
        /** The NUC.4.4 scores with a gap penalty of -14. */
        @JvmStatic
        fun getNucleotideBLASTScoring(): LinearGapAlignmentScoring<NucleotideSequence> = getNucleotideBLASTScoring(-14)

        @JvmStatic
        fun getNucleotideBLASTScoring(gapPenalty: Int): LinearGapAlignmentScoring<NucleotideSequence> =
            LinearGapAlignmentScoring(NucleotideSequence.ALPHABET, 5, -4, gapPenalty)

        @JvmStatic
        fun getAminoAcidBLASTScoring(matrix: BLASTMatrix, gapPenalty: Int): LinearGapAlignmentScoring<AminoAcidSequence> =
            LinearGapAlignmentScoring(AminoAcidSequence.ALPHABET, matrix.matrix(AminoAcidSequence.ALPHABET), gapPenalty)
    }
}
