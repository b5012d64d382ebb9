package com.fentatro.search

import cc.redberry.pipe.Processor
import kotlin.jvm.internal.Ref

/**
 * Pairs each input with the counter's value, then increments it; a start of 0 gives 0, 1, 2.
 */
class IndexingProcessor(private val counter: Ref.LongRef) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        return counter.element++ to input
    }
}
