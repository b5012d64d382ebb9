/*
 * Narrows Invokable to providers that build a value from a name.
 */
package com.fentatro.qc

abstract class NamedProvider<T> : Invokable<T>() {
    abstract override operator fun invoke(name: String): T
}
