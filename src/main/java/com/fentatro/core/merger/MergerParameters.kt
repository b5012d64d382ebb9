package com.fentatro.core.merger

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.PairedEndReadsLayout

/**
 * How two mates are merged by their overlap: mates overlapping by [minimalOverlap] to [maxOverlap]
 * letters with at least [minimalIdentity] ([identityType]) become one read, the overlap's letters and
 * qualities combined by [qualityMergingAlgorithm] and capped at [maxQuality].
 */
data class MergerParameters(
    @JsonProperty("qualityMergingAlgorithm") val qualityMergingAlgorithm: QualityMergingAlgorithm,
    /** Orientation of the mates; with [PairedEndReadsLayout.Opposite] R2 is reverse-complemented first. */
    @JsonProperty("partsLayout") val partsLayout: PairedEndReadsLayout,
    @JsonProperty("minimalOverlap") val minimalOverlap: Int,
    @JsonProperty("maxOverlap") val maxOverlap: Int,
    @JsonProperty("maxQuality") val maxQuality: Int,
    @JsonProperty("minimalIdentity") val minimalIdentity: Double,
    @JsonProperty("identityType") val identityType: IdentityType
) {
    /** The same parameters for mates in [layout]. */
    fun overrideReadsLayout(layout: PairedEndReadsLayout) = copy(partsLayout = layout)

    /** How the identity of an overlap is measured. */
    enum class IdentityType {
        /** Share of equal letters, every position counting the same. */
        Unweighted
    }
}
