/*
 * Converts an RGB colour with channels in 0..1 into the 6×6×6 cube of 256-colour terminals and
 * builds the foreground escape sequence for it; for example pure red gives 16 + 5·36 = 196.
 */
package com.fentatro.search

import java.lang.Math.rint

data class ConsoleColor private constructor(private val r: Byte, private val g: Byte, private val b: Byte) {

    constructor(rgb: RGB) : this(
        rint(rgb.r * 5.0).toInt().toByte(),
        rint(rgb.g * 5.0).toInt().toByte(),
        rint(rgb.b * 5.0).toInt().toByte()
    )

    init {
        if (r < 0 || r > 5 || g < 0 || g > 5 || b < 0 || b > 5)
            throw IllegalArgumentException()
    }

    private val colorCode = (16 + r * 36 + g * 6 + b)

    val escapeSequence = "\u001B[38;5;" + colorCode + "m"
}
