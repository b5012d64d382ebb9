/*
 * Mutable tally of occurrences and total weight, plus a unique count.
 */
package com.fentatro.search

data class UniqueTagStats(var occurrences: Long = 0, var totalWeight: Long = 0, var uniqueCount: Int = 0)
