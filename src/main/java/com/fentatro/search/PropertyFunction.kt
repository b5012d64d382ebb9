package com.fentatro.search

/**
 * Exposes a hash strategy's property lookup as a Kotlin function value.
 */
class PropertyFunction(private val hasher: HashStrategy) :
    Function1<Any, Any?> {
    override fun invoke(e: Any): Any? {
        return hasher.property(e)
    }
}
