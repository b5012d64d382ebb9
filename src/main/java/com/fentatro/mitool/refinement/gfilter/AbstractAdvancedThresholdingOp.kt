/*
 * Turns a histogram into one threshold. Samples below minimalSample get the fallback. Otherwise
 * the bins pass through each histTransformers step in order, may be log-scaled on x or weighted by
 * x, are normalized and are scored by algorithm. Tri-class passes then refine the chosen index,
 * and it is mapped back to an untransformed x.
 */
package com.fentatro.mitool.refinement.gfilter

import kotlin.math.log10

sealed class AbstractAdvancedThresholdingOp : HistGroupFilterOperator() {

    override val arity: Int
        get() = 1

    protected abstract val algorithm: AdvancedThresholdingAlgo

    protected abstract val triClassAdjustmentIterations: Int

    protected abstract val minimalSample: Long
    protected abstract val fallbackThreshold: Double

    protected abstract val logX: Boolean
    protected abstract val multiplyWeightByKey: Boolean

    protected abstract val histTransformers: List<HistTransformer>

    override fun calculateThreshold(
        hist: List<RawDoubleHistRecord>
    ): HistThreshold? {
        val sample = hist.count

        // special cases
        when {
            sample < minimalSample -> return HistThreshold.equalIsHigh(fallbackThreshold)
        }

        // transformations
        var histTransformed = hist

        histTransformers.forEach { t ->
            histTransformed = t.transform(histTransformed)
        }

        // calculating
        val xy0 = histTransformed.toXY()
        val xy1 = (if (logX || multiplyWeightByKey) {
            xy0
                .map {
                    it.copy(
                        if (logX) log10(it.x) else it.x,
                        if (multiplyWeightByKey) it.y * it.x else it.y
                    )
                }
        } else {
            xy0
        }).normalize()

        var lo = 0
        var hi = xy1.size
        var threshold = -1

        // Runs triClassAdjustmentIterations + 1 times, so 0 gives one plain search. Each pass
        // narrows [lo, hi) to the two class-mean indices and searches again. A null result keeps
        // the previous threshold.
        for (it in 0..triClassAdjustmentIterations) {
            threshold = thresholdIdxForHistogram(algorithm, xy1, lo, hi)
                ?: break

            AdvancedThresholdingAlgos.triClassFilter(xy1, threshold, lo, hi).let {
                lo = it.first
                hi = it.second
            }
        }

        // Only reached when the very first search finds nothing.
        if (threshold == -1) {
            return HistThreshold.equalIsHigh(fallbackThreshold)
        }

        // Reads x from xy0, not xy1, so with logX a bin at x = 100 is reported as 100 rather than
        // 2.
        return HistThreshold.equalIsHigh(xy0[threshold].x)
    }
}
