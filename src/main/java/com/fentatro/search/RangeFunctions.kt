/*
 * Adapts Long arguments to Range operations, narrowing with toInt, which keeps only the low 32
 * bits.
 */
package com.fentatro.search

import com.fentatro.core.Range

object RangeFunctions {
    @JvmStatic
    val longRangeFactory: (ExprRecord, LocalContext, Long, Long) -> Range =
        { _, _, from, to -> Range(from.toInt(), to.toInt()) }

    @JvmStatic
    val rangeMoveFactory: (ExprRecord, LocalContext, Range, Long) -> Range =
        { _, _, r, shift -> r.move(shift.toInt()) }
}
