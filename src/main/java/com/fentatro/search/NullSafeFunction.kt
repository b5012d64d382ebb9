package com.fentatro.search

/**
 * Wraps a mapper so that a null value gives null without calling it
 */
internal class NullSafeFunction<T, R>(private val mapper: ValueMapper<T, R>) : (T?) -> R? {
    /**
     * The mapper is never called with null, so it need not handle it.
     */
    override fun invoke(t: T?): R? {
        return if (t == null) null else mapper.apply(t)
    }
}
