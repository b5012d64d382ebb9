/*
 * Groups per-projection read-variant reports under one report that can sum, merge and print them.
 * The projection map is the only input: the total count is computed once at construction, while
 * the merged length report is rebuilt on every access. Neither value is written to JSON, so only
 * the map round-trips. Printing writes the merged report first, then each projection with a deeper
 * indent.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.report.ParseReport
import com.fentatro.search.CumulativeSelector

data class ReadVariantReport(
    @JsonProperty("nested")
    val nested: Map<IntListKey, ReadVariantProjectionReport>
) {
    @JsonIgnore
    val sum: Long = nested.values.map { it.sum }.sum()

    /**
     * Rebuilt from the projections on every read, with position info dropped before they are added
     * up. An empty map gives a report with three empty maps.
     */
    @get:JsonIgnore
    val agg: LengthReport
        get() = nested.values.map { it.agg.withoutPositionInfo }.reduceOrNull { a, b -> a + b }
            ?: LengthReport(emptyMap(), emptyMap(), emptyMap())

    fun format(
        prefix: String,
        s: StringBuilder = StringBuilder(),
        selector: CumulativeSelector = CumulativeSelector()
    ) {
        // With a single projection its own report follows below, so the merged block is printed
        // only when there are at least two.
        if (nested.size > 1) {
            agg.format(prefix, s, selector)
        }

        // The selector chooses which projections to print by their sums, and projections whose sum
        // is zero are skipped.
        selector.selectByWeight(nested.toList(), { it.sum }).forEach { (key, value) ->
            if (value.sum == 0L)
                return@forEach

            s.append("${prefix}For projection ${ParseReport.projectionToHumanReadable(key)}:\n")
            value.format("$prefix  ", s, selector)
        }
    }
}
