/*
 * Combines two factories with an op: both inputs are bound to the same GlobalCtx once, then each
 * evaluation computes the first input, then the second, and passes both to op.
 */
package com.fentatro.search

data class Op2LocalProviderFactory<I1, I2, O>(
    private val inEx1: LocalProviderFactory<I1>,
    private val inEx2: LocalProviderFactory<I2>,
    private val op: (ExprRecord, LocalContext, I1, I2) -> O
) : LocalProviderFactory<O> {
    override fun provide(globalCtx: GlobalCtx): (ExprRecord, LocalContext) -> O {
        val p1 = inEx1.provide(globalCtx)
        val p2 = inEx2.provide(globalCtx)
        return { r, l -> op(r, l, p1(r, l), p2(r, l)) }
    }
}
