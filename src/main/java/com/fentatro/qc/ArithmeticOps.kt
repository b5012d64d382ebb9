/*
 * Supplies arithmetic operators as function values whose first two parameters are an evaluation
 * record and a context. Most ignore both; randomInRange uses the context's random source and
 * length reads the record.
 */
package com.fentatro.qc

object ArithmeticOps {
    @JvmStatic
    val add: (EvalRecord, EvalContext, Long, Long) -> Long = { _, _, l, r -> l + r }
    @JvmStatic
    val subtract: (EvalRecord, EvalContext, Long, Long) -> Long = { _, _, l, r -> l - r }
    @JvmStatic
    val multiply: (EvalRecord, EvalContext, Long, Long) -> Long = { _, _, l, r -> l * r }
    @JvmStatic
    val divide: (EvalRecord, EvalContext, Long, Long) -> Long = { _, _, l, r -> l / r }
    @JvmStatic
    val remainder: (EvalRecord, EvalContext, Long, Long) -> Long = { _, _, l, r -> l % r }
    @JvmStatic
    val negate: (EvalRecord, EvalContext, Long) -> Long = { _, _, v -> -v }
    /**
     * When l equals r or r - 1, l is returned without drawing from the random source.
     */
    @JvmStatic
    val randomInRange: (EvalRecord, EvalContext, Long, Long) -> Long = { _, context, l, r -> if (l == r || l == r - 1) l else context.random.nextLong(l, r - 1) }

    @JvmStatic
    val length: (EvalRecord, EvalContext) -> Long = { record, _ -> record.length }
}
