/*
 * A Jackson-mapped configuration that pairs a pattern string with its group-to-tag mappings and
 * may list read indices, which are omitted from the JSON when null.
 */
package com.fentatro.mitool.tag

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

data class HeaderExtractor(
    @JsonProperty("patter") val patter: String,
    @JsonProperty("mappings") val mappings: List<GroupToTag>,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("readIndices") val readIndices: List<Int>? = null
)
