/*
 * Mutable per-key tally of how many records were seen and their summed weight.
 */
package com.fentatro.search

data class TagStats(var occurrences: Long = 0, var totalWeight: Long = 0)
