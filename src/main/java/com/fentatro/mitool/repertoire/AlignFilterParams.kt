package com.fentatro.mitool.repertoire

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Post-alignment/merge filters applied in the `align` stage.
 */
data class AlignFilterParams(
    /** Cap on total mutations in an acceptable evidence; -1 by default. */
    @JsonProperty("maxMutations") val maxMutations: Int = -1,
    /** Cap on mutations / aligned reference length; -1 by default. */
    @JsonProperty("maxMutationFraction") val maxMutationFraction: Double = -1.0,
    /** Cap on indels in the best alignment of an evidence; -1 by default. */
    @JsonProperty("maxIndels") val maxIndels: Int = -1,
    /** Minimal Phred quality of aligned-region bases. */
    @JsonProperty("minBaseQuality") val minBaseQuality: Int = 5,
)
