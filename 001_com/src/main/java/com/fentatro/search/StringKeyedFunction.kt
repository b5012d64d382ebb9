package com.fentatro.search

/**
 * Subclasses must supply the lookup by name.
 */
internal abstract class StringKeyedFunction<out T> : Resolver<T>() {
    abstract override fun invoke(name: String): T
}
