/*
 * Returns a TagStats as occurrences then totalWeight, in that order.
 */
package com.fentatro.search

object TagStatsValuesSelector : (TagStats) -> List<Number> {
    override fun invoke(stats: TagStats): List<Number> {
        return listOf(stats.occurrences, stats.totalWeight)
    }
}
