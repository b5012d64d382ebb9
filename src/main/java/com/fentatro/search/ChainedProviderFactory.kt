/*
 * Chains a second step onto another factory: each record's inner result is passed, with the record
 * and context, through op.
 */
package com.fentatro.search

data class ChainedProviderFactory<in I, out O>(
  private val inner: LocalProviderFactory<I>,
  private val op: (ExprRecord, LocalContext, I) -> O
) : LocalProviderFactory<O> {
  override fun provide(ctx: GlobalCtx): (ExprRecord, LocalContext) -> O {
    val fn = inner.provide(ctx)
    return { e, c ->
      op(e, c, fn(e, c))
    }
  }

  override fun toString(): String = "Op1LocalProviderFactory(inEx1=$inner, op=$op)"
}
