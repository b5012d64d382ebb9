/*
 * Combines a partitioning with a sequence provider, returning a view that fetches each region from
 * the provider on request.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Sequence
import com.fentatro.core.sequence.provider.SequenceProvider

object PartitionedSequences {
    fun <S : Sequence<S>> partition(
        provider: SequenceProvider<S>,
        partitioning: Partitioning
    ): AbstractPartitionedSequence<S> {
        return ProviderPartitionedSequence<S>(partitioning, provider)
    }

}
