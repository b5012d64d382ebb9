/*
 * Turns a matrix name and a gap schema into an AlignmentScoring for the given alphabet. Nucleotide
 * alphabets accept only the name blast, in any letter case. Amino acid alphabets resolve the
 * upper-cased name through BLASTMatrix.valueOf. Any other alphabet throws
 * IllegalArgumentException.
 */
package com.fentatro.mitool.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.BLASTMatrix
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence

data class NamedMatrixScoring(
    val matrix: String,
    val gap: GapPenaltySchema
) : ScoringDefinition {
    /**
     * Each branch yields scoring for one concrete sequence type while the signature promises S;
     * matching on the alphabet is what makes the cast line up.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <S : Sequence<S>> createScoring(alphabet: Alphabet<S>): AlignmentScoring<S> =
        when (alphabet) {
            NucleotideSequence.ALPHABET -> when {
                // This when has no else because GapPenaltySchema is sealed, so LinearGap and
                // AffineGap cover every case.
                matrix.equals("blast", ignoreCase = true) -> when (gap) {
                    is LinearGap -> LinearGapAlignmentScoring.getNucleotideBLASTScoring(gap.gapPenalty)
                    is AffineGap -> AffineGapAlignmentScoring.getNucleotideBLASTScoring(
                        gap.openPenalty,
                        gap.extensionPenalty
                    )
                }
                else -> throw IllegalArgumentException("Unknown nucleotide substitution matrix: $matrix")
            }
            // The name is upper-cased before lookup, so "blosum62" is looked up as "BLOSUM62".
            AminoAcidSequence.ALPHABET -> when (gap) {
                is LinearGap -> LinearGapAlignmentScoring.getAminoAcidBLASTScoring(
                    BLASTMatrix.valueOf(matrix.uppercase()),
                    gap.gapPenalty
                )
                is AffineGap -> AffineGapAlignmentScoring.getAminoAcidBLASTScoring(
                    BLASTMatrix.valueOf(matrix.uppercase()),
                    gap.openPenalty,
                    gap.extensionPenalty
                )
            }
            else -> throw IllegalArgumentException("Unknown alphabet: $alphabet")
        } as AlignmentScoring<S>
}
