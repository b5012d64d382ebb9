/*
 * Adapts the HashStrategy hashCode to ToIntFunction for use with any value.
 */
package com.fentatro.search

import java.util.function.ToIntFunction

class HashCodeFunction<T : Any>(
    private val accessor: HashStrategy
) : ToIntFunction<T> {
    override fun applyAsInt(value: T) =
        accessor.hashCode(value)
}
