package com.fentatro.mitool.repertoire.region

import com.fasterxml.jackson.annotation.JsonProperty

/** Versioned map of parent name to its scheme definition. */
internal data class ParentRegionsFile(
    @JsonProperty("version") val version: Int = 1,
    @JsonProperty("parents") val parents: Map<String, ParentScheme> = emptyMap()
)
