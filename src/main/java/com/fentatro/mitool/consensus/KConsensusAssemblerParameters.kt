/*
 * Holds the settings for consensus assembly as an immutable data class that Jackson maps to and
 * from JSON, binding each field to a property of the same name. The nested assembler and k-map
 * parameter objects are required constructor arguments. Every other field has a default of zero or
 * false. Changes go through copy-based methods that return a new instance.
 */
package com.fentatro.mitool.consensus

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonMerge
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Jackson ignores these two property names when reading and writing, so input that still carries
 * them is accepted and those values are dropped.
 */
@JsonIgnoreProperties("negativeMaxQualityShare", "negativeMaxIntersectionQuality")
data class KConsensusAssemblerParameters(
    @JsonMerge
    @JsonProperty("aAssemblerParameters")
    @JvmField
    val aAssemblerParameters: AAssemblerParameters,
    @JsonProperty("kMapParameters")
    @JvmField
    val kMapParameters: KMapParameters,
    @JsonProperty("positiveMinQualityShare")
    @JvmField
    val positiveMinQualityShare: Float = 0F,
    @JsonProperty("positiveMinIntersectionQuality")
    @JvmField
    val positiveMinIntersectionQuality: Int = 0,
    @JsonProperty("minAlignmentScoreForDiscardRecord")
    @JvmField
    val minAlignmentScoreForDiscardRecord: Int = 0,
    @JsonProperty("maxNormalizedAlignmentPenaltyForDiscardRecord")
    @JvmField
    val maxNormalizedAlignmentPenaltyForDiscardRecord: Float = 0F,
    @JsonProperty("minRecordSharePerConsensus")
    @JvmField
    val minRecordSharePerConsensus: Float = 0F,
    @JsonProperty("minRecordsPerConsensus")
    @JvmField
    val minRecordsPerConsensus: Int = 0,
    @JsonProperty("useWeightsForRecordsPerConsensus")
    @JvmField
    val useWeightsForRecordsPerConsensus: Boolean = false,
    @JsonProperty("minRecordWeightForUse")
    val minRecordWeightForUse: Long = 0L,
    @JsonProperty("maxIterationsPerConsensus")
    @JvmField
    val maxIterationsPerConsensus: Int = 0,
    @JsonProperty("maxConsensuses")
    @JvmField
    val maxConsensuses: Int = 0
) {
    /**
     * Despite the set prefix, this replaces only minRecordsPerConsensus in a copy and leaves the
     * receiver unchanged. For example, p.setMinRecordsPerConsensus(5) returns a new object with 5
     * and every other field taken from p, so callers must keep the returned value.
     */
    fun setMinRecordsPerConsensus(minRecordsPerCluster: Int) = copy(minRecordsPerConsensus = minRecordsPerCluster)

    /**
     * Like the method above, this and the next method each return a copy with one discard
     * threshold replaced.
     */
    fun withMinAlignmentScoreForDiscardRecord(minAlignmentScoreForDiscardRecord: Int): KConsensusAssemblerParameters =
        copy(minAlignmentScoreForDiscardRecord = minAlignmentScoreForDiscardRecord)
    fun withMaxNormalizedAlignmentPenaltyForDiscardRecord(maxNormalizedAlignmentPenaltyForDiscardRecord: Float): KConsensusAssemblerParameters =
        copy(maxNormalizedAlignmentPenaltyForDiscardRecord = maxNormalizedAlignmentPenaltyForDiscardRecord)
}
