/*
 * Collects counts of tag boundary positions, lengths, costs and variants for one set of matches,
 * and requires every distribution to share one total. Reports combine by adding counts with the
 * merge helpers, and format prints the position counts before handing the rest to LengthReport.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.search.CumulativeSelector
import com.fentatro.search.appendCountReport
import com.fentatro.search.entriesToPairs
import com.fentatro.search.mergeCounts
import com.fentatro.search.mergeNestedCounts

/**
 * Has same structure as [LengthReport] additional it counting certain positions as well
 * */
data class LengthAndPositionReport(
    @JsonProperty("positionDistributions")
    val positionDistributions: Map<TagBoundaryKey, Map<Int, Long>>,
    @JsonProperty("lengthDistributions")
    val lengthDistributions: Map<String, Map<Int, Long>>,
    @JsonProperty("costDistributions")
    val costDistributions: Map<Int, Long>,
    @JsonProperty("variantDistribution")
    val variantDistribution: Map<Int, Long>
) {
    /**
     * Total item count, taken from the cost distribution and used as the reference total.
     */
    @JsonIgnore
    val sum = costDistributions.values.sum()

    /**
     * Costs {0: 3, 1: 2} give a sum of 5, so each position map must also total 5; otherwise
     * construction throws IllegalArgumentException.
     */
    init {
        positionDistributions.values.forEach { require(it.values.sum() == sum) }
        lengthDistributions.values.forEach { require(it.values.sum() == sum) }
        require(costDistributions.values.sum() == sum)
        require(variantDistribution.values.sum() == sum)
    }

    /**
     * Replaces the variant distribution, assigning all counts to one variant.
     */
    fun withVariant(variantId: Int) = LengthAndPositionReport(positionDistributions, lengthDistributions, costDistributions, mapOf(variantId to sum))

    @get:JsonIgnore
    val withoutPositionInfo
        get() = LengthReport(lengthDistributions, costDistributions, variantDistribution)

    fun format(s: String,
               builder: StringBuilder = StringBuilder(),
               e: CumulativeSelector = CumulativeSelector(),
               z: Boolean = true): StringBuilder {
        // Position entries are chosen by the selector, weighted by each map's total count, and
        // each is printed under its key with deeper indentation.
        e.selectByWeight(entriesToPairs(positionDistributions.entries)) { it.values.sum().toLong() }.forEach { (key, map) ->
            builder.append(s).append("$key position:")
            appendCountReport(map, s + "  ", builder, e)
        }
        withoutPositionInfo.format(s, builder, e, z)
        return builder
    }

    operator fun plus(other: LengthAndPositionReport) = LengthAndPositionReport(
        mergeNestedCounts(positionDistributions, other.positionDistributions),
        mergeNestedCounts(lengthDistributions, other.lengthDistributions),
        mergeCounts(costDistributions, other.costDistributions),
        mergeCounts(variantDistribution, other.variantDistribution)
    )

    /**
     * Merges positions and lengths but takes the given cost distribution as it is, assigning its
     * whole total to one variant; init then requires the merged maps to match that total.
     */
    fun plus(other: LengthAndPositionReport, newCostDist: Map<Int, Long>, variantId: Int) = LengthAndPositionReport(
        mergeNestedCounts(positionDistributions, other.positionDistributions),
        mergeNestedCounts(lengthDistributions, other.lengthDistributions),
        newCostDist, mapOf(variantId to newCostDist.values.sum())
    )
}
