/*
 * Declares a transformation that maps a value to another value of the same type.
 */
package com.fentatro.qc

interface Transform<T> {
    fun apply(obj: T): T
}
