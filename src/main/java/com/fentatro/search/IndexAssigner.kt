/*
 * Tags each input with the shared counter's current value and then increments it, so indexes
 * follow call order.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import kotlin.jvm.internal.Ref

class IndexAssigner(private val counter: Ref.LongRef) : Processor<Any, Pair<Long, Any>> {
    override fun process(input: Any): Pair<Long, Any> {
        return counter.element++ to input
    }
}
