package com.fentatro.search

import java.util.function.ToIntFunction

class HashCodeFunction<T>(private val hashingStrategy: HashingStrategy<T>) : ToIntFunction<T> {
    /**
     * A null value fails with NullPointerException before reaching the strategy.
     */
    override fun applyAsInt(value: T): Int = hashingStrategy.hashCode(value!!)
}
