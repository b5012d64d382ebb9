/*
 * Trims weighted lists for display. Both public selectors route through selectCumulative, which
 * keeps the heaviest items until their share passes 1 − tailDrop, capped at maxCount. groupRanges
 * merges key-sorted weights into ranges holding at least a minCumulativeStep share.
 */
package com.fentatro.search

data class FormatSettings(
    val tailDrop: Double = 0.01,
    val maxCount: Int = Int.MAX_VALUE,
    val minCumulativeStep: Double = 0.01,
) {
    fun <T> indexAndSelect(
        list: List<T>,
        keySelector: (T) -> Long,
    ): List<Pair<Int, T>> = selectCumulative(list.mapIndexed { index, t -> index to t }) { keySelector(it).toDouble() }

    fun <K, V> selectByWeight(
        list: List<Pair<K, V>>,
        keySelector: (V) -> Long,
    ): List<Pair<K, V>> = selectCumulative(list) { keySelector(it).toDouble() }

    /**
     * Sorts by weight, descending, and keeps items up to and including the first whose running sum
     * exceeds total × (1 − tailDrop). Results stay in that descending order, not the input order.
     * E.g. weights 50,30,15,5 with tailDrop 0.1: the threshold is 90 and the running sums are
     * 50,80,95,100, so three items are kept. An empty list gives an empty result.
     */
    private fun <K, V> selectCumulative(
        list: List<Pair<K, V>>,
        keySelector: (V) -> Double,
    ): List<Pair<K, V>> {
        val keysAndValues = list.mapIndexed { index, pair -> index to keySelector(pair.second) }
        val total = keysAndValues.sumOf { it.second }

        // cumulative weight after which the rest is dropped as tail
        val maxForTail = total * (1 - tailDrop)
        val cumulativeValues = keysAndValues.sortedWith(DescendingValueComparator())
            .asSequence()
            .runningFold(-1 to 0.0) { acc, e ->
                e.copy(second = acc.second + e.second)
            }
            .drop(1)
            .toList()

        return cumulativeValues
            .indexOfFirst { (_, cumulativeValue) -> cumulativeValue > maxForTail } // first element above the threshold is still kept
            .let { indexOfFirstAboveMax -> if (indexOfFirstAboveMax == -1) cumulativeValues.size else (indexOfFirstAboveMax + 1) }
            .let { minOf(maxCount, it) }
            .let { cumulativeValues.take(it).map { (index) -> list[index] } }
    }

    /**
     * Walks keys in ascending order and closes a range once its sum reaches total ×
     * minCumulativeStep, while more than twice that weight is still unclosed. An entry at or above
     * the step starts a new range. E.g. step 0.25 with weights 10,10,10,30,40 on keys 1–5 gives
     * the ranges 1~3 (30), 4 (30) and 5 (40).
     */
    fun <K : Comparable<K>> groupRanges(list: List<Pair<K, Long>>): List<Pair<Range2<K>, Long>> {
        val total = list.sumOf { it.second }
        val stepSize = total * minCumulativeStep
        val res = mutableListOf<Pair<Range2<K>, Long>>()

        var lower: K? = null
        var upper: K? = null
        var sum: Long = 0
        var remain: Long = total

        fun flushRange() {
            if (lower != null && upper != null) {
                res += Range2(lower!!, upper!!) to sum
                remain -= sum
                sum = 0
                lower = null
                upper = null
            }
        }

        list.sortedWith(AscendingKeyComparator()).forEach { (k, v) ->
            if (v >= stepSize)
                flushRange()
            if (lower == null)
                lower = k
            upper = k
            sum += v
            if (sum >= stepSize && remain > stepSize * 2)
                flushRange()
        }
        flushRange()
        return res
    }
}
