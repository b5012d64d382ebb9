package com.fentatro.search

/**
 * Groups an iterable's elements by themselves, each element being its own key.
 */
class IterableGrouping<T : Any>(private val iterable: Iterable<T>) : Grouping<T, T> {
    override fun sourceIterator(): Iterator<T> {
        return iterable.iterator()
    }

    override fun keyOf(e: T): T {
        return e
    }
}
