package com.fentatro.search

import java.util.function.ToIntFunction

/**
 * Adapts a hash strategy's hashCode into a Java ToIntFunction for any element type.
 */
class ToIntHashAdapter<T : Any>(private val hasher: HashStrategy) :
    ToIntFunction<T> {
    override fun applyAsInt(o: T): Int {
        return hasher.hashCode(o)
    }
}
