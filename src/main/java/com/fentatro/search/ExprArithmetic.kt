/*
 * Long-valued operators for expression evaluation; only random reads the context and only size
 * reads the record.
 */
package com.fentatro.search

object ExprArithmetic {
  val add: (ExprRecord, LocalContext, Long, Long) -> Long = { _, _, l, r -> l + r }
  val subtract: (ExprRecord, LocalContext, Long, Long) -> Long = { _, _, l, r -> l - r }
  val multiply: (ExprRecord, LocalContext, Long, Long) -> Long = { _, _, l, r -> l * r }
  val divide: (ExprRecord, LocalContext, Long, Long) -> Long = { _, _, l, r -> l / r }
  val remainder: (ExprRecord, LocalContext, Long, Long) -> Long = { _, _, l, r -> l % r }

  val negate: (ExprRecord, LocalContext, Long) -> Long = { _, _, v -> -v }

  // uniform value in [l, r)
  val random: (ExprRecord, LocalContext, Long, Long) -> Long = { _, ctx, l, r ->
    if (l == r || l == r - 1) {
      // Covers a one-value range as well as l == r, returning l.
      l
    } else {
      // The nextLong bounds are inclusive, hence r - 1; l=2, r=5 draws 2, 3 or 4.
      ctx.rnd.nextLong(l, r - 1)
    }
  }

  val size: (ExprRecord, LocalContext) -> Long = { record, _ ->
    record.size
  }
}
