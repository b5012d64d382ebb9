package com.fentatro.core.sequence

/**
 * Reading frame of a nucleotide sequence, anchored at its left end, its right end, or both.
 * With both anchors, triplets are read from each end towards the middle, and the incomplete codon
 * left over (if any) sits in the centre. See [AminoAcidSequence.triplets].
 */
class TranslationParameters private constructor(
    /** Offset of the first triplet from the left end, when the frame is anchored there. */
    val leftOffset: Int?,
    /** Distance from the end of the last triplet to the right end, when the frame is anchored there. */
    val rightOffset: Int?
) {
    companion object {
        /** Triplets start [offset] nucleotides from the left end. */
        @JvmStatic
        fun fromLeft(offset: Int) = TranslationParameters(offset, null)

        /** The last triplet ends [offset] nucleotides before the right end. */
        @JvmStatic
        fun fromRight(offset: Int) = TranslationParameters(null, offset)

        /** Triplets read from both anchors; an incomplete codon, if any, lies in the centre. */
        @JvmStatic
        fun withIncompleteCodonInTheCenter(leftOffset: Int, rightOffset: Int) =
            TranslationParameters(leftOffset, rightOffset)
    }
}
