/*
 * A report of one effective threshold plus the nested thresholds; reports are merged with plus and
 * printed through a Formats writer.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.search.Formats

@JsonTypeName("multi_operator_hist_report")
data class MultiHistOpReport(
    val threshold: Double,
    val nestedThresholds: List<Double>
) : KeyedFilterReport {
    override fun getNestedReports(): List<KeyedFilterReport> = listOf()

    override fun plus(other: KeyedFilterReport): MultiHistOpReport {
        // Any other report type is rejected with IllegalArgumentException rather than merged.
        other as? MultiHistOpReport ?: throw IllegalArgumentException("Inconsistent report types.")
        return MultiHistOpReport(
            threshold.ifeq(other.threshold),
            listOf() // nested thresholds are not combined
        )
    }

    override fun writeReport(v: Formats) {
        v.put("Effective threshold", threshold)
        v.header("Nested thresholds:")
        v.nested().apply {
            // Entries are labelled from #0 in list order and formatted, unlike the effective
            // threshold, which is put raw above.
            nestedThresholds.forEachIndexed { i, value -> put("#$i", AbstractPresetBundleRaw.formatNumber(value)) }
        }
    }
}
