/*
 * Function object that picks the occurrence count out of a TagStats.
 */
package com.fentatro.search

object OccurrencesSelector : (TagStats) -> Long {
    override fun invoke(stats: TagStats): Long {
        return stats.occurrences
    }
}
