/*
 * Each requested range is read from the provider at call time; the partitioning is kept only as
 * given.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.core.sequence.provider.SequenceProvider

class ProviderPartitionedSequence<S : Sequence<S>>(
    override val partitioning: Partitioning,
    private val provider: SequenceProvider<S>
) : AbstractPartitionedSequence<S>() {
    override fun getSequence(range: Range): S = provider.getRegion(range)
}
