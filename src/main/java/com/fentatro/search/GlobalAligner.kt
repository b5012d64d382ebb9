package com.fentatro.search

import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.Sequence

/** Unbanded global alignment of two whole sequences, linear gaps. */
object GlobalAligner {
    @JvmStatic
    fun <S : Sequence<S>> align(scoring: LinearGapAlignmentScoring<S>, seq1: S, seq2: S): Alignment<S> {
        val builder = MutationsBuilder(seq1.alphabet)
        val r = Aligner.fill(scoring, seq1, seq2, 0, seq1.size(), 0, seq2.size(), -seq1.size(), seq2.size(),
            0, 0, 0, 0, RecordCollection.IntBufferCache(), builder)!!
        return Alignment(seq1, builder.createAndDestroy(), r[0].toFloat())
    }
}
