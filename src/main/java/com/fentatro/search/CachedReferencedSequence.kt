/*
 * Partitions the given sequence provider by its reference points, wraps that partition in a cache,
 * and answers partitioning, feature and range reads from the cached object instead of the raw
 * provider.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.Range
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.provider.SequenceProvider
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.PartitionedSequenceCached
import io.lorvivel.core.ReferencePoints

/**
 * ReferencePoints is passed where a Partitioning is expected. The cache is built once at
 * construction, and all reads go through it.
 */
class CachedReferencedSequence(
    override val sequenceProvider: SequenceProvider<NucleotideSequence>,
    override val referencePoints: ReferencePoints
) : ReferencedPartitionedSequence {
    /**
     * This is initialized when the object is constructed, so any exception from partitioning or
     * caching is thrown by the constructor rather than on the first read.
     */
    private val cached: PartitionedSequenceCached<NucleotideSequence> =
        AbstractPresetBundleRaw.Caching.cached(PartitionedSequences.partition(sequenceProvider, referencePoints))

    override val partitioning: Partitioning get() {
        return cached.partitioning
    }

    override fun getFeature(feature: GeneFeature): NucleotideSequence {
        return cached.getFeature(feature)
    }

    override fun getSequence(range: Range): NucleotideSequence {
        return cached.getSequence(range)
    }
}
