package com.fentatro.core.alignment

import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence

/**
 * Substitution matrix plus affine gaps: a gap of length k scores [gapOpenPenalty] + (k - 1) *
 * [gapExtensionPenalty] (penalties are negative scores).
 */
class AffineGapAlignmentScoring<S : Sequence<S>>(
    alphabet: Alphabet<S>,
    subsMatrix: IntArray,
    val gapOpenPenalty: Int,
    val gapExtensionPenalty: Int
) : AbstractMatrixAlignmentScoring<S>(alphabet, subsMatrix) {
    /** One [match] score for equal letters and one [mismatch] score for all other pairs. */
    constructor(alphabet: Alphabet<S>, match: Int, mismatch: Int, gapOpenPenalty: Int, gapExtensionPenalty: Int)
            : this(alphabet, ScoringMatrices.symmetric(alphabet, match, mismatch), gapOpenPenalty, gapExtensionPenalty)

    companion object {
        /** The NUC.4.4 scores of nucleotide BLAST: match 5, mismatch -4. */
        @JvmStatic
        fun getNucleotideBLASTScoring(gapOpenPenalty: Int, gapExtensionPenalty: Int): AffineGapAlignmentScoring<NucleotideSequence> =
            AffineGapAlignmentScoring(NucleotideSequence.ALPHABET, 5, -4, gapOpenPenalty, gapExtensionPenalty)

        @JvmStatic
        fun getAminoAcidBLASTScoring(
            matrix: BLASTMatrix,
            gapOpenPenalty: Int,
            gapExtensionPenalty: Int
        ): AffineGapAlignmentScoring<AminoAcidSequence> =
            AffineGapAlignmentScoring(
                AminoAcidSequence.ALPHABET, matrix.matrix(AminoAcidSequence.ALPHABET),
                gapOpenPenalty, gapExtensionPenalty
            )
    }
}
