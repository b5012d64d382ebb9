package com.fentatro.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.Sequence

/** Global alignment of two whole sequences under linear or affine gap scoring. */
object SequenceAligner {
    @JvmStatic
    fun <S : Sequence<S>> align(scoring: AlignmentScoring<S>, seq1: S, seq2: S): Alignment<S> = when (scoring) {
        is LinearGapAlignmentScoring<S> -> GlobalAligner.align(scoring, seq1, seq2)
        is AffineGapAlignmentScoring<S> -> alignAffine(scoring, seq1, seq2)
        else -> throw IllegalArgumentException("Unsupported scoring: ${scoring.javaClass.name}")
    }

    /** Gotoh global alignment with traceback; a gap of length k scores open + (k - 1) * extension. */
    private fun <S : Sequence<S>> alignAffine(scoring: AffineGapAlignmentScoring<S>, seq1: S, seq2: S): Alignment<S> =
        PairwiseAligner.align(scoring, scoring.gapOpenPenalty, scoring.gapExtensionPenalty, seq1, seq2,
            0, seq1.size(), 0, seq2.size(), false, false, false, false)
}
