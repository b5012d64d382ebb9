/*
 * Holds one sample's key and its matched-read count as a Jackson-mapped row, listed in
 * ParseReport.perSampleMatched.
 */
package com.fentatro.mitool.report

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One row of the per-sample matched-reads table.
 */
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT,
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT
)
/**
 * ParseReport prints sampleKey as a bracketed, comma-separated label and shows matched as a count
 * against its total reads.
 */
data class PerSampleMatched(
    @JsonProperty("sampleKey")
    val sampleKey: List<String>,
    @JsonProperty("matched")
    val matched: Long,
)
