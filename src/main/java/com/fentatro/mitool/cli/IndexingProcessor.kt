/*
 * Pairs each input with a running number from the shared counter, starting at the counter's
 * current value.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.Processor
import kotlin.jvm.internal.Ref

class IndexingProcessor(
    private val counter: Ref.LongRef
) : Processor<Any, Any> {
    override fun process(input: Any) =
        counter.element++ to input
}
