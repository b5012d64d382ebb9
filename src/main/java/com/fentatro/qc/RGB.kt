/*
 * Colour whose channels must each lie in 0..1 inclusive, else IllegalArgumentException.
 */
package com.fentatro.qc

data class RGB(val r: Double, val g: Double, val b: Double) {
    init {
        if (r > 1 || r < 0 || g > 1 || g < 0 || b > 1 || b < 0)
            throw IllegalArgumentException()
    }
}
