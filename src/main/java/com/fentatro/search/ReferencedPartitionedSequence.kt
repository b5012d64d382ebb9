/*
 * Defines a nucleotide partitioned sequence that also exposes its provider and reference points;
 * the factory builds one and always returns a CachedReferencedSequence.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.provider.SequenceProvider
import io.lorvivel.core.PartitionedSequence
import io.lorvivel.core.ReferencePoints

interface ReferencedPartitionedSequence : PartitionedSequence<NucleotideSequence> {
    val sequenceProvider: SequenceProvider<NucleotideSequence>
    val referencePoints: ReferencePoints

    companion object Factory {
        fun create(
            sequenceProvider: SequenceProvider<NucleotideSequence>,
            referencePoints: ReferencePoints
        ): ReferencedPartitionedSequence {
            return CachedReferencedSequence(sequenceProvider, referencePoints)
        }
    }

}
