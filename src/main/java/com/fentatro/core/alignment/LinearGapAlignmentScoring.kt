package com.fentatro.core.alignment

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.sequence.Alphabets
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
    @get:JsonProperty("gapPenalty") val gapPenalty: Int
) : AbstractMatrixAlignmentScoring<S>(alphabet, subsMatrix) {
    /** The JSON form: alphabet id, substitution matrix and gap penalty. */
    @JsonCreator
    @Suppress("UNCHECKED_CAST")
    constructor(
        @JsonProperty("alphabet") alphabetId: Byte,
        @JsonProperty("subsMatrix") subsMatrix: IntArray,
        @JsonProperty("gapPenalty") gapPenalty: Int
    ) : this(Alphabets.byId(alphabetId) as Alphabet<S>, subsMatrix, gapPenalty)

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
