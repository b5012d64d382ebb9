/*
 * Gives sequence providers that serve regions of a sequence. restrict and ofSequence are
 * factories: one narrows an existing provider to a window, the other wraps a sequence held in
 * memory. RangeSequenceProvider translates window-relative requests to the wrapped provider.
 * LazySequenceProvider creates its real provider on first use and forwards every call to it. The
 * record and alignment fields are only held here.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.core.sequence.provider.SequenceProvider
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.repertoire.align.FragmentAligner

class SequenceProviders(
    val record: MicRecord,
    val alignment: FragmentAligner.Result
) {
    companion object {
        @JvmStatic
        fun <S : Sequence<S>> restrict(provider: SequenceProvider<S>, range: Range): SequenceProvider<S> {
            return RangeSequenceProvider(range, provider)
        }

        @JvmStatic
        fun <S : Sequence<S>> ofSequence(sequence: S): SequenceProvider<S> {
            return object : SequenceProvider<S> {
                override fun forceInitialize() {
                    // do nothing
                }

                override fun size(): Int {
                    return sequence.size()
                }

                override fun getRegion(range: Range?): S {
                    // A null range fails at range!!. Only the upper end is checked, and the
                    // exception carries the part of the range that lies inside [0, size).
                    if (range!!.upper > sequence.size()) {
                        throw RegionOutOfBoundsException(range, range.intersection(Range(0, sequence.size())))
                    }
                    return sequence.getRange(range)
                }
            }
        }
    }

    class RangeSequenceProvider<S : Sequence<S>> : SequenceProvider<S> {
        private var range: Range
        private var provider: SequenceProvider<S>

        constructor(range: Range, provider: SequenceProvider<S>) {
            // Nested windows are flattened: the two ranges are combined once here, so lookups go
            // straight to the inner provider instead of through a chain of wrappers.
            if (provider is RangeSequenceProvider<S>) {
                this.range = provider.range.getAbsoluteRangeFor(range)
                this.provider = provider.provider
            } else {
                this.range = range
                this.provider = provider
            }
        }

        override fun forceInitialize() {
            provider.forceInitialize()
        }

        override fun size(): Int {
            // Size is the window length; the wrapped provider is not asked.
            return range.length()
        }

        override fun getRegion(range: Range?): S {
            // The requested range is relative to this window and is turned into the wrapped
            // provider's coordinates before the call.
            return provider.getRegion(this.range.getAbsoluteRangeFor(range))
        }
    }

    class LazySequenceProvider<S : Sequence<S>>(private val providerFactory: ProviderFactory<S>) : SequenceProvider<S> {
        /**
         * Volatile, so a provider assigned inside the synchronized block is seen by threads that
         * check it without the lock.
         */
        @Volatile
        private var provider: SequenceProvider<S>? = null

        override fun forceInitialize() {
            initialize()
            // Creates the provider if needed, then lets it do its own initialization.
            provider!!.forceInitialize()
        }

        /**
         * Only checks; unlike the other methods, it does not create the provider.
         */
        fun isInitialized(): Boolean = provider != null

        /**
         * Double-checked locking: the fast path skips the lock once the provider exists, and the
         * second check inside the lock makes the factory run at most once.
         */
        private fun initialize() {
            if (provider != null)
                return
            synchronized(this) {
                if (provider == null)
                    provider = providerFactory.create()
            }
        }

        override fun size(): Int {
            initialize()
            return provider!!.size()
        }

        override fun getRegion(range: Range?): S {
            initialize()
            return provider!!.getRegion(range)
        }
    }
}
