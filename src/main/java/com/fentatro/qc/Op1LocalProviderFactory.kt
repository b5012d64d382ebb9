/*
 * Composes one input provider with an operation: provide resolves the input provider once per
 * global context, and each call feeds its value to op.
 */
package com.fentatro.qc

data class Op1LocalProviderFactory<I, O>(
    private val inEx1: LocalProviderFactory<I>,
    private val op: (ExprRecord, LocalContext, I) -> O
) : LocalProviderFactory<O> {
    override fun provide(
        globalContext: GlobalContext
    ): (ExprRecord, LocalContext) -> O {
        val providerEx = inEx1.provide(globalContext)
        return { exprRecord, localContext ->
            val input1 = providerEx(exprRecord, localContext)
            op(exprRecord, localContext, input1)
        }
    }
}
