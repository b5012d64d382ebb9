package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** A number computed for each group of records, chosen in JSON by its type name. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(SumWeight::class),
    JsonSubTypes.Type(NUnique::class)
)
interface GroupMetric : KeyedFilterNode {
    /** If set, the values of all groups are collected into a histogram for the report. */
    val reportHist: HistCollectionSpec?

    /** A fresh accumulator for one group. */
    fun <T : KeyedRecord> create(ctx: KeyedFilterContext<T>): GroupMetricAccumulator<T>
}

/** Takes the records of one group and gives the metric value. */
interface GroupMetricAccumulator<T> {
    fun put(obj: T)

    fun calculate(): Double
}
