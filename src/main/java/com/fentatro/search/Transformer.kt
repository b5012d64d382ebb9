/*
 * Single-method contract mapping a value to another of the same type.
 */
package com.fentatro.search

interface Transformer<T> {
    fun apply(value: T): T
}
