package com.fentatro.core.sequence.provider

import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence

/**
 * S's bound is nullable, so S may itself be nullable.
 */
interface SequenceProvider<S : Sequence<S>?> {
    fun size(): Int

    /** Gets requested region of target sequence  */
    fun getRegion(range: Range?): S

    /** Forces the provider to initialize  */
    fun forceInitialize()
}
