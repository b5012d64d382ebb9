/*
 * Colour with three channels, each required to lie within 0..1 inclusive.
 */
package com.fentatro.search

data class RGB(val r: Double, val g: Double, val b: Double) {

    init {
        if (r > 1 || r < 0 || g > 1 || g < 0 || b > 1 || b < 0)
            throw IllegalArgumentException()
    }
}
