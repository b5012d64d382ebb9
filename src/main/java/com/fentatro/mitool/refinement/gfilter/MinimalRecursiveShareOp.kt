/*
 * Finds a threshold by walking a histogram backward from its last record, shrinking a running
 * total until a record falls below the required share of what remains.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

/**
 * Filters groups, based on a minimal share of the same record in a selection (iteratively).
 */
@JsonTypeName("group_operator_minimal_recursive_share")
data class MinimalRecursiveShareOp(
    @JsonProperty("minimalShare")
    val minimalShare: Double,
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("acceptNaN")
    override val acceptNaN: Boolean = false,
    @JsonInclude(JsonInclude.Include.NON_DEFAULT) @JsonProperty("accept") override val accept: HistHalf = HistHalf.High
) : HistGroupFilterOperator() {
    override fun calculateThreshold(hist: List<RawDoubleHistRecord>): HistThreshold {
        var sum = hist.sum
        for (rec in hist.asReversed())
            // E.g. sum 100, minimalShare 0.3 and a last record value of 20: 30 > 20, so the
            // threshold is 20, with equal values counted as low.
            if (sum * minimalShare > rec.value)
                return HistThreshold.equalIsLow(rec.value)
            else
                sum -= rec.steak
        // Reached only when no record falls below its share.
        return HistThreshold.ALL_HIGH
    }

    override val exposeLowerThreshold: Boolean get() = false
}
