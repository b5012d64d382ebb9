package com.fentatro.search

/**
 * Ignores the global context, record and local context, and always yields the fixed value.
 */
data class FixedLocalProviderFactory<T>(val value: T) : BaseProviderFactory<T>() {
    override fun provide(globalCtx: GlobalCtx) = { _: ExprRecord, _: LocalContext -> value }
}
