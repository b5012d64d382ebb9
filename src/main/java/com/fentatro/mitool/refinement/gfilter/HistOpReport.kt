package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.search.Formats

/** Report of an operator that chose a threshold from the histogram of values. */
@JsonTypeName("hist_operator_report")
data class HistOpReport(
    @JsonProperty("threshold") val threshold: Double
) : KeyedFilterReport {
    override fun getNestedReports(): List<KeyedFilterReport> = emptyList()

    override fun plus(other: KeyedFilterReport): HistOpReport {
        other as? HistOpReport ?: throw IllegalArgumentException("Inconsistent report types.")
        return HistOpReport(threshold.ifeq(other.threshold))
    }

    override fun writeReport(formats: Formats) {
        formats.put("Effective threshold", threshold)
    }
}
