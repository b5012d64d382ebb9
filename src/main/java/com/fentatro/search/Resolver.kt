/*
 * Base for name lookups that may yield null, with a lazily built view that throws
 * IllegalArgumentException carrying nullErrorMessage instead.
 */
package com.fentatro.search

abstract class Resolver<T> {
    /**
     * Captured so the anonymous object below reaches this resolver, since this inside it means the
     * object itself.
     */
    private val thisResolver = this

    abstract operator fun invoke(name: String): T?

    protected open fun nullErrorMessage(name: String): String {
        return "No value"
    }

    protected val nonNullResolver: StringKeyedFunction<T> by lazy {
        object : StringKeyedFunction<T>() {
            override fun invoke(name: String): T {
                return thisResolver(name) ?: throw IllegalArgumentException(thisResolver.nullErrorMessage(name))
            }
        }
    }
}
