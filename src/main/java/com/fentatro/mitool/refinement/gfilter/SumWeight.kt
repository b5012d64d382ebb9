/*
 * Group metric that adds up the weight of every record put into a group. Each create call returns
 * a new accumulator whose total starts at zero.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("group_metric_sum_weight")
data class SumWeight(
    @JsonProperty("reportHist") override val reportHist: HistCollectionSpec? = null
) : GroupMetric, KeyedFilterNode {
    /**
     * Summing needs no ordering and reads no sequences, so both lists are empty.
     */
    override val expectedSorting: List<String>
        get() = listOf()
    override val requiredSequences: List<String>
        get() = listOf()

    override fun <T : KeyedRecord> create(ctx: KeyedFilterContext<T>): GroupMetricAccumulator<T> = object : GroupMetricAccumulator<T> {
        private var sum: Double = 0.0
        override fun put(obj: T) {
            sum += obj.weight
        }

        override fun calculate(): Double = sum
    }

    override fun toString(): String = "Number of reads"
}
