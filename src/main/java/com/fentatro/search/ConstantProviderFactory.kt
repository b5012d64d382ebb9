/*
 * Hands back the stored provider unchanged, whatever global context is passed.
 */
package com.fentatro.search

data class ConstantProviderFactory<O>(
  private val provider: (ExprRecord, LocalContext) -> O
) : BaseProviderFactory<O>() {
  override fun provide(ctx: GlobalCtx): (ExprRecord, LocalContext) -> O = provider

  override fun toString(): String = "Op0LocalProviderFactory(provider=$provider)"
}
