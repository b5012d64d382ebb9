/*
 * A Resolver whose lookups take a name string and return T.
 */
package com.fentatro.search

abstract class StringKeyedFunction<T> : Resolver<T>() {
    abstract override fun invoke(name: String): T
}
