/*
 * Counts the unique key values in a group by counting key changes between consecutive records, so
 * it relies on records arriving sorted by the keys, which expectedSorting requests.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("group_metric_nunique")
data class NUnique(
    @JsonProperty("reportHist")
    override val reportHist: HistCollectionSpec?,
    @JsonProperty("keys")
    val keys: List<String>
) : GroupMetric, KeyedFilterNode {
    constructor(reportHist: HistCollectionSpec? = null, vararg keys: String) : this(reportHist, listOf(*keys))

    override val expectedSorting: List<String> get() = keys

    override val requiredSequences: List<String> get() = listOf()

    override fun <T : KeyedRecord> create(ctx: KeyedFilterContext<T>): GroupMetricAccumulator<T> {
        @Suppress("UNCHECKED_CAST")
        val keyExtractor = ctx.getKeyExtractor(keys).first
        return object : GroupMetricAccumulator<T> {
            var lastKey: Any? = null
            var count = 0L

            override fun put(obj: T) {
                val key = keyExtractor.get(obj)
                // Unsorted input overcounts, so keys A, A, B, A give 3; a null first key matches
                // the initial null and is not counted.
                if (lastKey != key) {
                    lastKey = key
                    ++count
                }
            }

            override fun calculate(): Double = count.toDouble()
        }
    }

    override fun toString(): String = "Number of unique ${keys.joinToString(",")}"
}
