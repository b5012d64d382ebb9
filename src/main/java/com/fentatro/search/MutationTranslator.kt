package com.fentatro.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.BLASTMatrix
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.TranslationParameters

/** Amino-acid view of nucleotide mutations. */
object MutationTranslator {
    private val aaScoring: AffineGapAlignmentScoring<AminoAcidSequence> by lazy {
        AffineGapAlignmentScoring.getAminoAcidBLASTScoring(BLASTMatrix.BLOSUM62, -10, -1)
    }

    /**
     * Mutations of the translation of [seq1] into the translation of [seq1] with [mutations], both
     * read with [parameters]. Without indels the codons are compared one by one; otherwise the two
     * translations are aligned (BLOSUM62). Null when the indels change the length by more than
     * [maxIndelTriplets] codons.
     */
    @JvmStatic
    fun translate(
        seq1: NucleotideSequence,
        mutations: Mutations<NucleotideSequence>,
        parameters: TranslationParameters,
        maxIndelTriplets: Int
    ): Mutations<AminoAcidSequence>? {
        if (Math.abs(mutations.lengthDelta) > 3 * maxIndelTriplets)
            return null
        val aa1 = AminoAcidSequence.translate(seq1, parameters)
        val aa2 = AminoAcidSequence.translate(mutations.mutate(seq1), parameters)
        if (mutations.countOfIndels() == 0 && aa1.size() == aa2.size()) {
            val builder = MutationsBuilder(AminoAcidSequence.ALPHABET)
            for (i in 0 until aa1.size())
                if (aa1.codeAt(i) != aa2.codeAt(i))
                    builder.append(MutationCodes.substitution(i, aa1.codeAt(i), aa2.codeAt(i)))
            return builder.createAndDestroy()
        }
        return SequenceAligner.align(aaScoring, aa1, aa2).mutations
    }

    /** The amino-acid mutations of each nucleotide mutation alone, in order; null if one fails (see [translate]). */
    @JvmStatic
    fun translateEach(
        seq1: NucleotideSequence,
        mutations: Mutations<NucleotideSequence>,
        parameters: TranslationParameters,
        maxIndelTriplets: Int
    ): List<Mutations<AminoAcidSequence>>? = (0 until mutations.size()).map {
        translate(seq1, Mutations(mutations.alphabet, mutations.getMutation(it)), parameters, maxIndelTriplets)
            ?: return null
    }
}
