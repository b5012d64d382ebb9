/*
 * Wraps a fixed local provider function; provide ignores the global context and returns it.
 */
package com.fentatro.qc

/** Operation on 0 inputs */
data class Op0LocalProviderFactory<O>(private val provider: (ExprRecord, LocalContext) -> O) : ProviderFactory<O>() {
    override fun provide(
        globalContext: GlobalContext
    ): (ExprRecord, LocalContext) -> O = this.provider
}
