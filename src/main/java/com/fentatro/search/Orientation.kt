/*
 * Normalizes a referenced partitioned sequence's orientation; only sequences with reversed
 * reference points are rebuilt through the factory, and all others pass through.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.provider.SequenceProvider

object Orientation {
    fun normalized(sequence: ReferencedPartitionedSequence): ReferencedPartitionedSequence {
        if (sequence.referencePoints.isReversed) {
            // re-express reversed reference points over the provider read in reverse range
            val provider: SequenceProvider<NucleotideSequence> =
                SequenceProviders.RangeSequenceProvider(Range(sequence.sequenceProvider.size(), 0), sequence.sequenceProvider)
            // The view and the points use the same range, from the size down to 0, e.g. Range(100,
            // 0) for 100 bases.
            val points = sequence.referencePoints.relative(Range(sequence.sequenceProvider.size(), 0))
            return ReferencedPartitionedSequence.Factory.create(provider, points)
        }
        return sequence
    }

}
