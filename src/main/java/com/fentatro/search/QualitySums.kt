package com.fentatro.search

/** Quality sums kept in unsigned bytes (0..255), as SumQualityAccumulator stores them. */
object QualitySums {
    /** Highest quality a Phred+33 string can hold ('~'). */
    const val MAX_QUALITY: Byte = 93

    /** The part of a sum that [quality] adds: the quality itself, negative values counting 0. */
    @JvmStatic
    fun toSum(quality: Byte): Int = maxOf(0, quality.toInt())

    /** The quality of a stored [sum] (read unsigned), capped at [MAX_QUALITY]. */
    @JvmStatic
    fun toQuality(sum: Byte): Byte = minOf(0xFF and sum.toInt(), MAX_QUALITY.toInt()).toByte()
}
