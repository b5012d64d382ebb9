package com.fentatro.mitool.refinement.gfilter

import cc.redberry.pipe.OutputPortFactory
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A post-filter of tag refinement, chosen in the parameters by its type name. It reads the records
 * (grouped as the context allows) as many times as it needs through [filter]'s source.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(GroupFilter::class))
interface KeyedRecordFilter : KeyedFilterNode {
    fun <T : KeyedRecord> filter(
        ctx: KeyedFilterContext<T>,
        source: OutputPortFactory<out T>
    ): FilteredOutputPortFactory<T>
}
