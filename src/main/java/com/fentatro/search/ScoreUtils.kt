package com.fentatro.search

import kotlin.math.exp
import kotlin.math.roundToInt

/** Score helpers of the k-mer index of the consensus builder. */
object ScoreUtils {
    /** Exponential weight of a quality-like [value]: ten units multiply the weight by e. */
    @JvmStatic
    fun expWeight(value: Int): Float = exp(value / 10.0).toFloat()

    /** [score] rounded to an int, not above [max]. */
    @JvmStatic
    fun roundScore(score: Float, max: Float): Int = minOf(score, max).roundToInt()
}
