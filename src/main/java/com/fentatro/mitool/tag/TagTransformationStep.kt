/*
 * Declares a named transformation step that Jackson chooses by the JSON "type" field, either
 * generateTag or mapTags. Each step builds its transformer from the tag info it receives as input.
 */
package com.fentatro.mitool.tag

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(JsonSubTypes.Type(value = TagTransformationSteps.GenerateTag::class, name = "generateTag"), JsonSubTypes.Type(value = TagTransformationSteps.MapTags::class, name = "mapTags"))
interface TagTransformationStep {
    val name: String
    fun createTransformer(inputTagsInfo: TagsInfo): TagTransformer
}
