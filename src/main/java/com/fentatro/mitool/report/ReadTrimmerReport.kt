package com.fentatro.mitool.report

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.search.Formats
import com.fentatro.util.Report

/**
 * Quality trimming of the parsed reads: how many reads were trimmed on each side and how many
 * bases were cut, for the first two reads (R1 = 0, R2 = 1) of each record. A dropped read counts
 * as trimmed on both sides.
 */
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT,
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT
)
data class ReadTrimmerReport(
    @JsonProperty("total")
    val total: Long,
    @JsonProperty("r1LeftTrimmedEvents")
    val r1LeftTrimmedEvents: Long,
    @JsonProperty("r1RightTrimmedEvents")
    val r1RightTrimmedEvents: Long,
    @JsonProperty("r2LeftTrimmedEvents")
    val r2LeftTrimmedEvents: Long,
    @JsonProperty("r2RightTrimmedEvents")
    val r2RightTrimmedEvents: Long,
    @JsonProperty("r1LeftTrimmedNucleotides")
    val r1LeftTrimmedNucleotides: Long,
    @JsonProperty("r1RightTrimmedNucleotides")
    val r1RightTrimmedNucleotides: Long,
    @JsonProperty("r2LeftTrimmedNucleotides")
    val r2LeftTrimmedNucleotides: Long,
    @JsonProperty("r2RightTrimmedNucleotides")
    val r2RightTrimmedNucleotides: Long,
) : Report {
    /** Event counts are shares of the trimmed records; nucleotide counts are plain numbers. */
    override fun writeReport(formats: Formats) {
        formats.addLine("Reads processed by quality trimming", total)
        formats.addCount("R1 reads trimmed left", r1LeftTrimmedEvents, total)
        formats.addCount("R1 reads trimmed right", r1RightTrimmedEvents, total)
        formats.addLine("Nucleotides trimmed from R1 left", r1LeftTrimmedNucleotides)
        formats.addLine("Nucleotides trimmed from R1 right", r1RightTrimmedNucleotides)
        // single-end input has no second read, so its lines would only show zeros
        if (r2LeftTrimmedEvents + r2RightTrimmedEvents != 0L) {
            formats.addCount("R2 reads trimmed left", r2LeftTrimmedEvents, total)
            formats.addCount("R2 reads trimmed right", r2RightTrimmedEvents, total)
            formats.addLine("Nucleotides trimmed from R2 left", r2LeftTrimmedNucleotides)
            formats.addLine("Nucleotides trimmed from R2 right", r2RightTrimmedNucleotides)
        }
    }
}
