package io.lorvivel.core

import com.fentatro.search.Partitioning

/** A sequence with the positions of its gene features. */
interface PartitionedSequence<S> : FeatureSequence<S> {
    val partitioning: Partitioning
}
