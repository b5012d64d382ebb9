/*
 * Builds scoring from one match and one mismatch score, with the scoring class chosen by the gap
 * schema's type.
 */
package com.fentatro.mitool.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence

data class SymmetricMatrixScoring(
    val match: Int,
    val mismatch: Int,
    val gap: GapPenaltySchema
) : ScoringDefinition {


    /**
     * The alphabet is passed through unchecked, so any alphabet is accepted; the sealed gap schema
     * makes this when exhaustive.
     */
    override fun <S : Sequence<S>> createScoring(alphabet: Alphabet<S>): AlignmentScoring<S> = when (gap) {
        is LinearGap -> LinearGapAlignmentScoring(
            alphabet, match, mismatch, gap.gapPenalty
        )
        is AffineGap -> AffineGapAlignmentScoring(
            alphabet, match, mismatch, gap.openPenalty, gap.extensionPenalty
        )
    }
}
