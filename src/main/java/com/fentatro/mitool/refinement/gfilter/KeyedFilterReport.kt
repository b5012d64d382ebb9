package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fentatro.util.Report

/** Report of a post-filter; written as JSON with its type name. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(GroupFilterReport::class),
    JsonSubTypes.Type(HistOpReport::class),
    JsonSubTypes.Type(MultiHistOpReport::class),
    JsonSubTypes.Type(DummyKeyedFilterReport::class)
)
interface KeyedFilterReport : Report {
    @JsonIgnore
    fun getNestedReports(): List<KeyedFilterReport>

    /** The report of both runs together. */
    operator fun plus(other: KeyedFilterReport): KeyedFilterReport
}
