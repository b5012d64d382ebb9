/*
 * Defines the report that tag transformers produce, each carrying the name of its transformer.
 * JSON records a "type" field, and only the mapTags report subtype is registered under a name. All
 * auto-detect settings are DEFAULT, which leaves Jackson's standard visibility rules for getters,
 * setters, creators and fields in place.
 */
package com.fentatro.mitool.tag

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fentatro.util.Report

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(JsonSubTypes.Type(value = TagTransformationSteps.MapTagsReport::class, name = "mapTags"))
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT,
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT
)
interface TagTransformerReport : Report {
    val transformerName: String
}
