package com.fentatro.search

/**
 * Wraps HashStrategy.property as a function, returning whatever property gives, including null.
 */
class PropertyFunctionAlt(private val hasher: HashStrategy) :
    Function1<Any, Any?> {
    override fun invoke(e: Any): Any? {
        return hasher.property(e)
    }
}
