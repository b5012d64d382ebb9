/*
 * Supplies a provider function that ignores its record and context and returns the same stored
 * value on every call.
 */
package com.fentatro.qc

data class FixedLocalProviderFactory<T>(val value: T): ProviderFactory<T>() {
    override fun provide(globalContext: GlobalContext): (MiExprRecord, LocalContext) -> T = { _, _ -> value }
}
