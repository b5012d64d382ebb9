package com.fentatro.search

import com.fentatro.core.sequence.Sequence
import com.fentatro.core.sequence.provider.SequenceProvider

/**
 * Creates a sequence provider when it is first needed (see [SequenceProviders.LazySequenceProvider]).
 * Unlike com.fentatro.qc.ProviderFactory (a per-record [LocalProviderFactory]), it takes no context.
 */
fun interface ProviderFactory<S : Sequence<S>> {
    fun create(): SequenceProvider<S>
}
