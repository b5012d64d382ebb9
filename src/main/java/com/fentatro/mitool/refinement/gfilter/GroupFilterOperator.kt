package com.fentatro.mitool.refinement.gfilter

import cc.redberry.pipe.InputPort
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** Judges groups by their metric values; chosen in JSON by its type name. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(RangeOp::class),
    JsonSubTypes.Type(TopNOp::class),
    JsonSubTypes.Type(MinimalRecursiveShareOp::class),
    JsonSubTypes.Type(Otsu1Op::class),
    JsonSubTypes.Type(LowestThreshold::class)
)
interface GroupFilterOperator {
    /** The number of metric values of a group it judges. */
    @get:JsonIgnore
    val arity: Int

    fun createOperator(ctx: KeyedFilterContext<*>): GroupFilterOperatorInstance
}

/**
 * One run of an operator. While [initializer] gives a port, the operator needs another pass: the
 * metric values of every group are put to it, then null. After that [createPredicate] judges groups.
 */
interface GroupFilterOperatorInstance : AutoCloseable {
    fun initializer(): InputPort<DoubleArray>?

    fun createPredicate(): GroupFilterOperatorPredicate

    /** The lowest accepted value, if the operator exposes it as a critical threshold. */
    val criticalThresholdLower: Double?

    val operatorReport: KeyedFilterReport

    override fun close()
}
