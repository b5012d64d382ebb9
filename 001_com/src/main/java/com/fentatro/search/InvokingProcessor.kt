package com.fentatro.search

import cc.redberry.pipe.Processor

/**
 * Runs the function only for its side effect; its result is ignored and the input always passes
 * through unchanged.
 */
class InvokingProcessor(private val function: (Any) -> Any?) : Processor<Any, Any> {
    override fun process(input: Any): Any? {
        function.invoke(input)
        return input
    }
}
