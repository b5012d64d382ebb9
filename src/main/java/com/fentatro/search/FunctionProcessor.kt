/*
 * Adapts a Kotlin function to the pipe library's Processor interface.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor

class FunctionProcessor<I : Any, O : Any>(private val function: (I) -> O) : Processor<I, O> {
    override fun process(input: I): O {
        return function(input)
    }
}
