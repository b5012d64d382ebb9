/*
 * Attaches an optional gene variant name to a referenced partitioned sequence, so that a failed
 * feature lookup carries that name in its error. The other members return the wrapped sequence's
 * results directly.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.provider.SequenceProvider
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneVariantName
import io.lorvivel.core.ReferencePoints

/**
 * Everything except getFeature forwards to the wrapped sequence.
 */
class NamedFeatureSequence(
    sequence: ReferencedPartitionedSequence,
    private val name: GeneVariantName?
) : ReferencedPartitionedSequence by sequence {
    /**
     * Both fields hold the same instance that the class delegates to. The explicit overrides below
     * therefore behave the same as the forwarding that delegation would generate.
     */
    private val delegate: ReferencedPartitionedSequence = sequence
    private val source: ReferencedPartitionedSequence = sequence

    /**
     * Any failure is rethrown as IllegalArgumentException naming the gene. A null name shows as
     * "null".
     */
    private fun getFeatureOrThrow(feature: GeneFeature): NucleotideSequence {
        try {
            return delegate.getFeature(feature)
        } catch (ex: Exception) {
            // Only Exception is caught, so Errors pass through unwrapped. The original exception
            // is kept as the cause.
            throw IllegalArgumentException("Can't get feature $feature from $name", ex)
        }

    }

    override fun getSequence(range: Range): NucleotideSequence {
        return source.getSequence(range)
    }

    override val partitioning: Partitioning get() {
        return delegate.partitioning
    }

    override val referencePoints: ReferencePoints
        get() = delegate.referencePoints

    override val sequenceProvider: SequenceProvider<NucleotideSequence>
        get() = delegate.sequenceProvider

    override fun getFeature(feature: GeneFeature): NucleotideSequence {
        return getFeatureOrThrow(feature)
    }
}
