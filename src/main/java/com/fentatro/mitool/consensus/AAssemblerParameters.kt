/*
 * Immutable alignment, trimming and quality settings bound from JSON by constructor parameter
 * name; @JvmField exposes each value as a plain public field for Java callers.
 */
package com.fentatro.mitool.consensus

import com.fasterxml.jackson.annotation.JsonMerge
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.NucleotideSequence

data class AAssemblerParameters(
    @JvmField @param:JsonProperty("bandWidth") val bandWidth: Int = 0,
    @JvmField @param:JsonProperty("scoring") @param:JsonMerge val scoring: LinearGapAlignmentScoring<NucleotideSequence>? = null,
    @JvmField @param:JsonProperty("minAlignmentScore") val minAlignmentScore: Int = 0,
    @JvmField @param:JsonProperty("maxNormalizedAlignmentPenalty") val maxNormalizedAlignmentPenalty: Float = 1.0f,
    @JvmField @param:JsonProperty("trimMinimalSumQuality") val trimMinimalSumQuality: Int = 0,
    @JvmField @param:JsonProperty("trimReferenceRegion") val trimReferenceRegion: Boolean = false,
    @JvmField @param:JsonProperty("maxQuality") val maxQuality: Byte = 0,
)
