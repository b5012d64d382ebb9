/*
 * Quantizes an RGB colour onto the 256-colour terminal palette's 6x6x6 cube and builds the
 * matching foreground escape sequence.
 */
package com.fentatro.qc

data class ConsoleColor private constructor(private val r: Byte, private val g: Byte, private val b: Byte) {
    private val code: Int

    val escape: String

    init {
        if (r < 0 || r > 5 || g < 0 || g > 5 || b < 0 || b > 5)
            throw IllegalArgumentException()
        // Example: r=5, g=0, b=0 gives 16 + 180 = 196.
        code = 16 + r * 36 + g * 6 + b
        escape = "\u001b[38;5;${code}m"
    }

    constructor(v: RGB) : this(
        Math.rint(v.r * 5.0).toByte(),
        Math.rint(v.g * 5.0).toByte(),
        Math.rint(v.b * 5.0).toByte()
    )
}
