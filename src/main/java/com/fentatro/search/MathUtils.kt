package com.fentatro.search

/**
 * Quality arithmetic of the consensus assembler. A Phred quality is ten times the log10 odds that a
 * letter is right, so the weights of letters voting for one variant add up.
 */
object MathUtils {
    /** Weight of a letter of Phred [quality] in a column sum. */
    @JvmStatic
    fun qualityWeight(quality: Int): Float = quality.toFloat()

    /**
     * Phred quality of the winning variant of a column whose own weight is [max] out of a total of
     * [sum]: its weight minus the weight against it, clipped to 0..127 (a byte).
     */
    @JvmStatic
    fun consensusQuality(max: Float, sum: Float): Int =
        Math.round(2 * max - sum).coerceIn(0, Byte.MAX_VALUE.toInt())
}
