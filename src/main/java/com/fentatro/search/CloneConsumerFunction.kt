/*
 * Adapts a ColumnDescriptor to a per-clone function that ignores the group and passes only the
 * context and clone.
 */
package com.fentatro.search

import com.fentatro.valrevo.basictypes.Clone

internal class CloneConsumerFunction(private val consumer: ColumnDescriptor<in Clone>) : (CalcContext, CloneGroup, Clone) -> Any?
{
    override fun invoke(calc: CalcContext, group: CloneGroup, clone: Clone): Any? =
        consumer.compute(calc, clone)
}
