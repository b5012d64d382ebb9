/*
 * Filters groups by checking one value against an optional lower bound and an optional upper
 * bound, each inclusive unless flagged exclusive, while a separate flag decides NaN. The operator
 * instance it creates has no initializer. Its predicate tests the first element of each value
 * array, and it reports the lower bound as its critical threshold.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("group_operator_range")
data class RangeOp(
    @JsonProperty("lower")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    val lower: Double? = null,

    @JsonProperty("lowerExclusive")
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    val lowerExclusive: Boolean = false,

    @JsonProperty("upper")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    val upper: Double? = null,

    @JsonProperty("upperExclusive")
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    val upperExclusive: Boolean = false,

    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("acceptNaN")
    val acceptNaN: Boolean = false,
) : GroupFilterOperator, KeyedFilterNode {
    /**
     * Predicates receive one value per group, read as ds[0].
     */
    override val arity: Int get() = 1

    /**
     * A missing bound counts as satisfied. For example, lower=1 with upper=5 and upperExclusive
     * accepts 1 and 4.9 but rejects 5.
     */
    fun accept(value: Double): Boolean {
        // NaN is checked first because every comparison with NaN is false, which would otherwise
        // reject it whatever the flag says.
        if (value.isNaN()) {
            return acceptNaN
        }

        val i = lower?.let {
            if (lowerExclusive) {
                value > it
            } else {
                value >= it
            }
        } ?: true

        val i1 = upper?.let {
            if (upperExclusive) {
                value < it
            } else {
                value <= it
            }
        } ?: true

        return i && i1
    }

    override fun createOperator(ctx: KeyedFilterContext<*>): GroupFilterOperatorInstance =
        object : GroupFilterOperatorInstance {
            override fun initializer(): Nothing? = null

            override fun createPredicate(): GroupFilterOperatorPredicate =
                GroupFilterOperatorPredicate { ds -> accept(ds[0]) }

            // Only the lower bound is reported, and it is null when the range has no lower bound.
            override val criticalThresholdLower: Double?
                get() = lower

            override val operatorReport: DummyKeyedFilterReport = DummyKeyedFilterReport

            override fun close() {}
        }
}
