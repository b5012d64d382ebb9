/*
 * Binds a GlobalCtx once, yielding a function evaluated per ExprRecord and LocalContext.
 */
package com.fentatro.search

interface LocalProviderFactory<out T> {
    fun provide(globalCtx: GlobalCtx): (ExprRecord, LocalContext) -> T
}
