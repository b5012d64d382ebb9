package com.fentatro.search

/**
 * Picks the entries of a distribution worth printing in a report. Entries are ranked by weight,
 * heaviest first. An entry is kept when it is one of the [totalEntriesThreshold] heaviest, or
 * when the heavier entries cover less than [totalPercentageThreshold] of the total weight (so the
 * kept entries reach that share), or when it is one of the [perGroupEntriesThreshold] heaviest
 * and weighs at least [perGroupPercentageThreshold] of the total on its own. Shares are fractions
 * (0.2 is 20%).
 */
class CumulativeSelector(
    val totalPercentageThreshold: Double = 0.9,
    val totalEntriesThreshold: Int = 3,
    val perGroupPercentageThreshold: Double = 0.05,
    val perGroupEntriesThreshold: Int = Int.MAX_VALUE
) {
    /** Whether each of the given weights is kept, by position. */
    private fun selected(weights: List<Long>): BooleanArray {
        val total = weights.sum().toDouble()
        val result = BooleanArray(weights.size)
        var covered = 0L
        // stable sort: equal weights keep their order
        for ((rank, i) in weights.indices.sortedByDescending { weights[it] }.withIndex()) {
            val w = weights[i]
            result[i] = rank < totalEntriesThreshold ||
                    covered < totalPercentageThreshold * total ||
                    (rank < perGroupEntriesThreshold && w >= perGroupPercentageThreshold * total)
            covered += w
        }
        return result
    }

    /** The kept (key, value) pairs, weighed by [weight] of the value, in their given order. */
    fun <K, V> selectByWeight(pairs: List<Pair<K, V>>, weight: (V) -> Long): List<Pair<K, V>> {
        val keep = selected(pairs.map { weight(it.second) })
        return pairs.filterIndexed { i, _ -> keep[i] }
    }

    /** The kept items, weighed by [weight], with their positions in [items], in their order. */
    fun <T> indexAndSelect(items: List<T>, weight: (T) -> Long): List<Pair<Int, T>> =
        selectByWeight(items.withIndex().map { it.index to it.value }, weight)

    /**
     * Counts in key order, with each kept key as its own group and each run of neighbouring keys
     * that are not kept merged into one group named "first..last" (with its summed count), so
     * the groups still cover every key. E.g. counts {1:50, 2:1, 3:1, 4:48} with 1 and 4 kept give
     * 1: 50, 2..3: 2, 4: 48.
     */
    fun <T : Comparable<T>> groupRanges(pairs: List<Pair<T, Long>>): List<Pair<String, Long>> {
        val sorted = pairs.sortedBy { it.first }
        val keep = selected(sorted.map { it.second })
        val result = mutableListOf<Pair<String, Long>>()
        var i = 0
        while (i < sorted.size) {
            if (keep[i]) {
                result += sorted[i].first.toString() to sorted[i].second
                i++
                continue
            }
            val from = i
            var sum = 0L
            while (i < sorted.size && !keep[i])
                sum += sorted[i++].second
            val label = if (i - from == 1) sorted[from].first.toString()
            else "${sorted[from].first}..${sorted[i - 1].first}"
            result += label to sum
        }
        return result
    }
}
