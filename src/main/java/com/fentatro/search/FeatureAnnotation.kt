/*
 * Keeps a feature's nucleotide sequence as ordered pieces, each flagged upper- or lowercase by the
 * bit at the same index in a BitSet. Builder collects the pieces, their flags and reference
 * points, then derives translation parameters for its GeneFeature from those points. toString
 * joins the pieces in their case, and toAminoAcidString translates the joined sequence and
 * lowercases the amino acids that come from lowercase pieces.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.TranslationParameters
import io.lorvivel.core.ExtendedReferencePoints
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.ReferencePoint
import java.util.BitSet
import java.util.Locale

class FeatureAnnotation {
    @JvmField
    val sequences: Array<NucleotideSequence>
    /**
     * Bit i gives the case of sequences[i]; an unset bit means uppercase.
     */
    private val lowerCase: BitSet
    /**
     * When null, toAminoAcidString gives null instead of translating.
     */
    private val translationParameters: TranslationParameters?

    constructor(
        sequence: NucleotideSequence,
        jh: Partitioning,
        parameters: TranslationParameters?
    ) {
        sequences = arrayOf(sequence)
        // A single piece is uppercase; BitSet bits start clear, so this keeps bit 0 false.
        lowerCase = BitSet().apply { set(0, false) }
        translationParameters = parameters
    }

    constructor(
        sequences: Array<NucleotideSequence>,
        lowerCase: BitSet,
        jh: Partitioning,
        parameters: TranslationParameters?
    ) {
        this.sequences = sequences
        this.lowerCase = lowerCase
        translationParameters = parameters
    }

    class Builder(private val geneFeature: GeneFeature) {
        private val sequenceList: MutableList<NucleotideSequence> = ArrayList()
        private val lowerCaseMask: BitSet = BitSet()
        private val referencePoints: ReferencePointsBuilder = ReferencePointsBuilder()
        private fun sizeOf(sequence: NucleotideSequence): Int {
            return sequence.size()
        }

        fun totalSize() = sequenceList.stream().mapToInt { e -> sizeOf(e) }.sum()
        fun add(sequence: NucleotideSequence, lowerCase: Boolean) {
            // Setting the bit at the current piece count, before adding, keeps mask index and
            // sequence index aligned.
            lowerCaseMask.set(sequenceList.size, lowerCase)
            sequenceList.add(sequence)
        }

        fun addReferencePoint(point: ReferencePoint, i: Int) {
            referencePoints.add(point, i)
        }

        fun build(): FeatureAnnotation {
            // The cast throws ClassCastException if the built points are not
            // ExtendedReferencePoints.
            val points = referencePoints.build() as ExtendedReferencePoints
            return FeatureAnnotation(
                sequenceList.toTypedArray(),
                lowerCaseMask,
                points,
                points.getTranslationParameters(geneFeature)
            )
        }

    }

    override fun toString(): String {
        val builder = StringBuilder()
        for (i in sequences.indices) {
            val sequence = sequences[i].toString()
            builder.append(if (lowerCase[i]) sequence.lowercase(Locale.getDefault()) else sequence.uppercase(
                Locale.getDefault()
            ))
        }
        return builder.toString()
    }

    // Translates the joined sequences; amino acids of lowercase parts are written in lowercase
    fun toAminoAcidString(): String? {
        if (translationParameters == null) return null
        val merged = AbstractPresetBundleRaw.concatenate(
            *sequences
        )
        var amino = AminoAcidSequence.translate(merged, translationParameters).toString()
        // Running nucleotide offset of the current piece's start within the merged sequence.
        var i = 0
        for (j in sequences.indices) {
            val start = AminoAcidSequence.convertNtPositionToAA(
                i, merged.size(),
                translationParameters
            ) ?: throw RuntimeException()
            // The offset must advance before the case check so skipped uppercase pieces still move
            // later boundaries; for pieces of 6 and 9 nucleotides the boundaries are 0, 6 and 15.
            i += sequences[j].size()
            val end = AminoAcidSequence.convertNtPositionToAA(
                i, merged.size(),
                translationParameters
            ) ?: throw RuntimeException()
            // Pieces whose position conversion fails throw even if uppercase, since both
            // conversions come first.
            if (!lowerCase[j]) continue
            // Only the case of the string changes, never its length, so amino-acid positions for
            // later pieces remain valid.
            amino = amino.substring(0, start.aminoAcidPosition) + amino.substring(start.aminoAcidPosition, end.aminoAcidPosition)
                .lowercase(
                    Locale.getDefault()
                ) + amino.substring(end.aminoAcidPosition, amino.length)
        }
        return amino
    }
}
