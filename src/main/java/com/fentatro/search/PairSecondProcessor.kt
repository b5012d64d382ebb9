package com.fentatro.search

import cc.redberry.pipe.Processor

/**
 * Unwraps an (index, value) pair to its value, dropping the index.
 */
class PairSecondProcessor : Processor<Any, Any> {
    override fun process(input: Any): Any {
        return (input as Pair<Any, Any>).second
    }
}
