package com.fentatro.search

import java.util.function.ToIntFunction

/**
 * Exposes HashStrategy.hashCode as a ToIntFunction, returning exactly the strategy's hash value.
 */
class ToIntHashAdapterAlt<T : Any>(private val hasher: HashStrategy) :
    ToIntFunction<T> {
    override fun applyAsInt(o: T): Int {
        return hasher.hashCode(o)
    }
}
