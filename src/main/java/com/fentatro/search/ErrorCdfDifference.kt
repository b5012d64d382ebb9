/*
 * Subtracts the corrector's correctionMissRate from the cumulative probability at 1 of a Poisson
 * distribution built from the numeric input.
 */
package com.fentatro.search

internal class ErrorCdfDifference(private val distribution: TagCorrector) : (Any?) -> Double {
    override fun invoke(d: Any?): Double {
        return TagCorrector.createPoisson((d as Number).toDouble()).cumulativeProbability(1) -
                distribution.correctionMissRate
    }
}
