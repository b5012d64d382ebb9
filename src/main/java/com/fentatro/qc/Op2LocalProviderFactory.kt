/*
 * Combines two factories into one whose expression evaluates both inner expressions on the same
 * record and context, then passes both results to op.
 */
package com.fentatro.qc

data class Op2LocalProviderFactory<I1 : Any, I2 : Any, O : Any>(
    private val inEx1: LocalProviderFactory<I1>,
    private val inEx2: LocalProviderFactory<I2>,
    val op: (ExprRecord, LocalContext, I1, I2) -> O
) : LocalProviderFactory<O> {
    override fun provide(context: GlobalContext): Expression<O> {
        // Inner expressions are built once per provide call, not once per evaluation.
        val i1 = inEx1.provide(context)
        val i2 = inEx2.provide(context)
        return { record, localContext ->
            val v1 = i1(record, localContext)
            val v2 = i2(record, localContext)
            op(record, localContext, v1, v2)
        }
    }
}
