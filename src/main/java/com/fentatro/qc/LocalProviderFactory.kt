/*
 * Turns a GlobalContext into an Expression producing a value of type T.
 */
package com.fentatro.qc

interface LocalProviderFactory<T : Any> {
    fun provide(context: GlobalContext): Expression<T>
}
