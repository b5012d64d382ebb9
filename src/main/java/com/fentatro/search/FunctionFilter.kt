/*
 * Adapts a Kotlin predicate to the pipe library's Filter interface.
 */
package com.fentatro.search

import cc.redberry.primitives.Filter

class FunctionFilter<T : Any>(private val function: (T) -> Boolean) : Filter<T> {
    override fun accept(element: T): Boolean {
        return function(element)
    }
}
