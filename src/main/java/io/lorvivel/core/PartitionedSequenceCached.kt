package io.lorvivel.core

import com.fentatro.core.Range
import com.fentatro.search.Partitioning
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the feature sequences read from [source]. Asking for a feature the partitioning
 * lacks is an error here.
 */
class PartitionedSequenceCached<S : Any>(private val source: PartitionedSequence<S>) : PartitionedSequence<S> {
    private val features = ConcurrentHashMap<GeneFeature, S>()

    override val partitioning: Partitioning get() = source.partitioning

    override fun getSequence(range: Range): S = source.getSequence(range)

    override fun getFeature(feature: GeneFeature): S = features.computeIfAbsent(feature) {
        source.getFeature(feature) ?: throw IllegalArgumentException("No $feature in $partitioning")
    }
}
