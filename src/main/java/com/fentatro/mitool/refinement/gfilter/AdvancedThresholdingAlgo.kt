package com.fentatro.mitool.refinement.gfilter

/** A way to choose a threshold in a histogram: a goodness for splitting at each bin. */
interface AdvancedThresholdingAlgo {
    /** One value per bin index i, scoring the split of bins [0, i) from [i, size); larger is better. */
    fun calculateGoodness(hist: List<XY>): DoubleArray
}

/** The index in [xy] of the best split of bins [from, to) by [algorithm]; null if there is none. */
fun thresholdIdxForHistogram(algorithm: AdvancedThresholdingAlgo, xy: List<XY>, from: Int, to: Int): Int? {
    if (to <= from) return null
    return AdvancedThresholdingAlgos.argmax(algorithm.calculateGoodness(xy.subList(from, to)))?.plus(from)
}
