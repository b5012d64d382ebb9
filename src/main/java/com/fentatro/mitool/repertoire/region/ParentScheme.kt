package com.fentatro.mitool.repertoire.region

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.repertoire.container.Scheme

/**
 * Numbering scheme, optional complete feature name and region layout for one parent.
 * `regions` is optional and defaults to an empty list.
 */
internal data class ParentScheme(
    @JsonProperty("scheme") val scheme: Scheme = Scheme.none,
    @JsonProperty("completeFeatureName") val completeFeatureName: String? = null,
    @JsonProperty("regions") val regions: List<RegionDef> = emptyList()
)
