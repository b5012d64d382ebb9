/*
 * Runs the function on each item for side effects, returning the item unchanged.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor

class InvokingProcessor<T : Any>(private val function: (T) -> Unit) : Processor<T, T> {
    override fun process(input: T): T {
        function.invoke(input)
        return input
    }
}
