package com.fentatro.core.alignment

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.sequence.Alphabets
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
    @get:JsonProperty("gapOpenPenalty") val gapOpenPenalty: Int,
    @get:JsonProperty("gapExtensionPenalty") val gapExtensionPenalty: Int
) : AbstractMatrixAlignmentScoring<S>(alphabet, subsMatrix) {
    /** The JSON form: alphabet id, substitution matrix and the two gap penalties. */
    @JsonCreator
    @Suppress("UNCHECKED_CAST")
    constructor(
        @JsonProperty("alphabet") alphabetId: Byte,
        @JsonProperty("subsMatrix") subsMatrix: IntArray,
        @JsonProperty("gapOpenPenalty") gapOpenPenalty: Int,
        @JsonProperty("gapExtensionPenalty") gapExtensionPenalty: Int
    ) : this(Alphabets.byId(alphabetId) as Alphabet<S>, subsMatrix, gapOpenPenalty, gapExtensionPenalty)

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
