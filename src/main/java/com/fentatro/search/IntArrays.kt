/*
 * Builds an array holding each slot's own index, e.g. [0, 1, 2].
 */
package com.fentatro.search

object IntArrays {
    fun identityArray(size: Int): IntArray {
        val result = IntArray(size)
        for (i in 0 until size) {
            result[i] = i
        }
        return result
    }
}
