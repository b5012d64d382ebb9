/*
 * Jackson-mapped report for one variant, holding grouped length-and-position reports plus a cost
 * distribution.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.search.CumulativeSelector

data class ReadVariantProjectionReport(
    @JsonProperty("variantId") val variantId: Int,

    @JsonProperty("nested") val nested: List<List<LengthAndPositionReport>>,

    @JsonProperty("costDistributions") val costDistributions: Map<Int, Long>
) {
    /**
     * Adds up the sum of every inner report across all groups. An empty nested list gives 0.
     */
    @JsonIgnore
    val sum = nested.flatten().sumOf { it.sum }

    /**
     * Each nested list is merged first, then the results (a single one too) are merged with the cost distribution and variant
     */
    @get:JsonIgnore
    val agg: LengthAndPositionReport
        get() = nested
            .map { lengths -> lengths.reduce { acc, lengthAndPositionReport -> acc.plus(lengthAndPositionReport) } }
            .fold(LengthAndPositionReport(emptyMap(), emptyMap(), emptyMap(), emptyMap())) { acc, lengthAndPositionReport -> acc.plus(lengthAndPositionReport, costDistributions, variantId) }

    /**
     * agg is a getter, so each call rebuilds the aggregate. Every inner list must be non-empty,
     * since reduce throws on an empty list.
     */
    fun format(
        indent: String,
        builder: StringBuilder = StringBuilder(),
        selector: CumulativeSelector = CumulativeSelector()
    ): StringBuilder = agg.format(indent, builder, selector)
}
