package com.fentatro.mitool.repertoire.region

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Single named region spanning `begin`..`end`. `children` holds optional nested regions.
 */
internal data class RegionDef(
    @JsonProperty("name") val name: String,
    @JsonProperty("begin") val begin: Int,
    @JsonProperty("end") val end: Int,
    @JsonProperty("children") val children: List<RegionDef> = emptyList()
)
