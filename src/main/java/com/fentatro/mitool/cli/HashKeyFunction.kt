/*
 * Adapts a HashStrategy to ToIntFunction by returning the strategy's hash for each value.
 */
package com.fentatro.mitool.cli

import com.fentatro.search.HashStrategy
import java.util.function.ToIntFunction

class HashKeyFunction<T : Any>(
    private val strategy: HashStrategy
) : ToIntFunction<T> {

    override fun applyAsInt(value: T) =
        strategy.hashCode(value)
}
