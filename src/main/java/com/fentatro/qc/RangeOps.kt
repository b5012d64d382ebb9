/*
 * Operators matching Op2LocalProviderFactory's op signature that build or shift a Range; both
 * ignore record and context.
 */
package com.fentatro.qc

import com.fentatro.core.Range

object RangeOps {
    val longRangeOp: (ExprRecord, LocalContext, Long, Long) -> Range = { _, _, offset, length ->
        Range(offset.toInt(), length.toInt())
    }

    val rangeMoveOp: (ExprRecord, LocalContext, Range, Long) -> Range = { _, _, r, off ->
        r.move(off.toInt())
    }
}
