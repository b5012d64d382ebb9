/*
 * Same as IndexAssigner: each input is paired with the counter's value, which is then incremented.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import kotlin.jvm.internal.Ref

class PairIndexAssigner(private val counter: Ref.LongRef) : Processor<Any, Pair<Long, Any>> {
    override fun process(input: Any): Pair<Long, Any> {
        return counter.element++ to input
    }
}
