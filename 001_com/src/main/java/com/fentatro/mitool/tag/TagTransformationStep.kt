package com.fentatro.mitool.tag

import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The JSON "type" property picks the implementation by its registered name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
interface TagTransformationStep {
    val name: String
    fun createTransformer(inputTagsInfo: TagsInfo): TagTransformer
}
