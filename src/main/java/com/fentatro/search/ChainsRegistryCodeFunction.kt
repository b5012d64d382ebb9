/*
 * Narrows any Number to Int, dropping any fraction, then returns MutationCodes.codeOf.
 */
package com.fentatro.search

object ChainsRegistryCodeFunction : Function1<Number, Any> {
    override fun invoke(code: Number): Any {
        return MutationCodes.codeOf(code.toInt())
    }
}
