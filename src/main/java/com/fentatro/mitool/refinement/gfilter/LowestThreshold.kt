/*
 * Combines the thresholds of several histogram partitioners by keeping the lowest one; acceptNaN
 * and accept default to false and High and are left out of JSON at those defaults.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("group_operator_lowest_threshold")
data class LowestThreshold(
    @JsonProperty("operators")
    override val operators: List<HistPartitioner>,
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("acceptNaN")
    override val acceptNaN: Boolean = false,
    @JsonInclude(JsonInclude.Include.NON_DEFAULT) @JsonProperty("accept") override val accept: HistHalf = HistHalf.High
) : GroupPartitionerOperator() {
    init {
        require(operators.isNotEmpty()) { "at least one operator must be specified" }
    }

    /**
     * Uses HistThreshold's own ordering; min() throws NoSuchElementException if the list is empty.
     */
    override fun groupOp(thresholds: List<HistThreshold>): HistThreshold = thresholds.min()

    override val exposeLowerThreshold: Boolean get() = true
}
