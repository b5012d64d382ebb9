/*
 * Sequence-valued operations: wrapping a bare nucleotide sequence, joining two in order, clipping
 * a range to the sequence bounds before slicing, and reading the record's sequence.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence

object ExprFunctions {

  val wrapSequence: (ExprRecord, LocalContext, NucleotideSequence) -> NSequenceWithQuality = { _, _, seq ->
    NSequenceWithQuality(seq)
  }

  val concatenation: (ExprRecord, LocalContext, NSequenceWithQuality, NSequenceWithQuality) -> NSequenceWithQuality =
    { _, _, seq1, seq2 ->
      seq1.concatenate(seq2)
    }

  // empty result when the range does not overlap the sequence
  val slicer: (ExprRecord, LocalContext, NSequenceWithQuality, Range) -> NSequenceWithQuality = { _, _, seq, range ->
    val overlap = range.intersectionWithTouch(Range(0, seq.size()))
    if (overlap == null || overlap.isEmpty)
      NSequenceWithQuality.EMPTY
    else
      seq.getRange(overlap)
  }

  /**
   * Returns the sequence cached when the ExprRecord was constructed, not a fresh read of the
   * segment.
   */
  val recordSequence: (ExprRecord, LocalContext) -> NSequenceWithQuality = { record, _ ->
    record.sequence
  }
}
