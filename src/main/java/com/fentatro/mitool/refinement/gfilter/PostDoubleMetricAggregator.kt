/*
 * Collects finite doubles and keeps their running sum, so that a subclass can compute a metric
 * over the complete list once input ends.
 */
package com.fentatro.mitool.refinement.gfilter

import gnu.trove.list.array.TDoubleArrayList

sealed class PostDoubleMetricAggregator : Accumulator<Double, Double> {
    private val values = TDoubleArrayList()
    private var sum = 0.0

    override fun put(weight: Double) {
        // Non-finite values throw before they are stored, so neither the list nor the sum ever
        // receives them.
        if (weight.isInfinite() || weight.isNaN()) {
            throw IllegalArgumentException("NaN or Infinity.")
        }
        values.add(weight)
        sum += weight
    }

    protected abstract fun calculate(values: TDoubleArrayList, sum: Double): Double
    /**
     * Passes the stored list itself to the subclass, not a copy.
     */
    override fun calculate(): Double = calculate(values, sum)
}
