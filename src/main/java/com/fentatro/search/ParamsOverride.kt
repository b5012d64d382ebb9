package com.fentatro.search

/** A function from a value to a value of another type. */
fun interface ValueMapper<T, R> {
    fun apply(t: T): R
}

/** A change to a parameters object: returns the changed copy. */
fun interface ParamsOverride<P> {
    fun apply(params: P): P
}

/** A [ParamsOverride] that is also a [ValueMapper], as made by [ParamsOverrideBuilder]s. */
fun interface POverride<P> : ParamsOverride<P>, ValueMapper<P, P> {
    override fun apply(params: P): P
}
