/*
 * Holds three count distributions that must all add up to the same total: per-name length counts,
 * cost counts and variant counts. Two reports are combined with plus, and each result is checked
 * again by the constructor. Printing goes through format, which writes variants, then cost, then
 * the selected length distributions into one shared builder.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.CumulativeSelector
import com.fentatro.search.appendCountReport
import com.fentatro.search.appendCumulativeReport
import com.fentatro.search.mergeCounts
import com.fentatro.search.mergeNestedCounts
import com.fentatro.search.toPairs

data class LengthReport(
    val lengthDistributions: Map<String, Map<Int, Long>>,

    /**
     * Total cost distribution
     */
    val costDistributions: Map<Int, Long>,

    val variantDistribution: Map<Int, Long>
) {
    /**
     * The total comes from the cost map, and init holds every other map to it. For example, cost
     * {1:3, 2:2} gives a sum of 5, so each length map and the variant map must also total 5, or
     * construction fails.
     */
    val sum: Long = costDistributions.values.sum()

    init {
        require(lengthDistributions.values.all { it.values.sum() == sum })
        require(costDistributions.values.sum() == sum)
        require(variantDistribution.values.sum() == sum)
    }

    /**
     * All counts are put on the single variantId, so the variant map still totals sum and the
     * invariant holds in the copy.
     */
    fun withVariant(variantId: Int) = copy(variantDistribution = mapOf(variantId to sum))

    /**
     * The result goes through the primary constructor, so the init checks run again on the
     * combined maps.
     */
    operator fun plus(other: LengthReport) = LengthReport(
        lengthDistributions.mergeNestedCounts(other.lengthDistributions),
        costDistributions.mergeCounts(other.costDistributions),
        variantDistribution.mergeCounts(other.variantDistribution)
    )

    fun format(
        indent: String,
        builder: StringBuilder = StringBuilder(),
        selector: CumulativeSelector = CumulativeSelector(),
        includeVariants: Boolean = true
    ): StringBuilder {
        // Variants use the cumulative report, while cost and length use plain count reports, all
        // indented two spaces deeper than their heading.
        if (includeVariants) {
            builder.append(indent).append("Variants:")
            variantDistribution.appendCumulativeReport("$indent  ", builder, selector)
        }
        builder.append(indent).append("Cost:")
        costDistributions.appendCountReport("$indent  ", builder, selector)
        // length distributions are selected by their total counts
        for ((name, length) in selector.selectByWeight(lengthDistributions.entries.toPairs()) { it.values.sum() })
            builder.append(indent).append("$name length:")
                .run { length.appendCountReport("$indent  ", builder, selector) }
        return builder
    }
}
