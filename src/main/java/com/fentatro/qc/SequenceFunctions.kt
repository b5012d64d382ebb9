/*
 * Sequence operations stored as function values whose first two parameters are a record and a
 * local context, so they share one calling shape. Only quality reads the record; the others ignore
 * both leading arguments and work only on their own inputs.
 */
package com.fentatro.qc

import com.fentatro.core.Range
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence

object SequenceFunctions {
    val fromNucleotides: (MiExprRecord, LocalContext, NucleotideSequence) -> NSequenceWithQuality =
        { _, _, nucleotide -> NSequenceWithQuality(nucleotide) }

    val concat: (MiExprRecord, LocalContext, NSequenceWithQuality, NSequenceWithQuality) -> NSequenceWithQuality =
        { _, _, sequence, other -> sequence.concatenate(other) }

    val range: (MiExprRecord, LocalContext, NSequenceWithQuality, Range) -> NSequenceWithQuality =
        { _, _, sequence, range ->
            // a range lying outside the sequence yields an empty result
            val mapped = range.intersectionWithTouch(Range(0, sequence.size()))
            if (mapped == null || mapped.isEmpty)
                NSequenceWithQuality.EMPTY
            else
                sequence.getRange(mapped)
        }

    /**
     * Returns the record's whole stored sequence together with its quality.
     */
    val quality: (MiExprRecord, LocalContext) -> NSequenceWithQuality =
        { exprRecord, _ -> exprRecord.sequence }
}
