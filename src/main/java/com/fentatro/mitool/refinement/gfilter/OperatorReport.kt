/*
 * Pairs a keyed filter report with its metric histograms, and adds two reports by merging their
 * keyed reports.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonProperty

data class OperatorReport(
    @JsonProperty("operatorReport")
    val operatorReport: KeyedFilterReport,
    @JsonProperty("metricHists")
    val hist: List<Hist>
) {
    operator fun plus(other: OperatorReport): OperatorReport {
        // Both reports must carry the same number of histograms, or IllegalArgumentException is
        // thrown.
        require(hist.size == other.hist.size) { "Incompatible reports" }
        return OperatorReport(
            operatorReport + other.operatorReport,
            arrayOfNulls<Hist>(hist.size).toList() as List<Hist>
        )
    }
}
