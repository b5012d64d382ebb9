package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/** How metric values go into a report histogram: as they are or as their log10. */
data class HistCollectionSpec(
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("log") val log: Boolean = false
)

/** A histogram of metric values for a report: counts of each value, and of NaN values. */
data class Hist(
    @JsonProperty("spec") val spec: HistCollectionSpec,
    @JsonProperty("records") val records: List<RawDoubleHistRecord>,
    @JsonProperty("nans") val nans: Long
)

/** The histogram of [hist] as [spec] asks. */
fun collect(spec: HistCollectionSpec, hist: RawDoubleHist): Hist =
    Hist(spec, if (spec.log) hist.records.RawDoubleHistRecordLLog10(false) else hist.records, hist.nans)

/** Changes a histogram before a threshold is searched in it. */
interface HistTransformer {
    fun transform(hist: List<RawDoubleHistRecord>): List<RawDoubleHistRecord>
}

/** This value if [other] is the same, NaN if they differ (a merged threshold is then unknown). */
fun Double.ifeq(other: Double): Double = if (this == other || (isNaN() && other.isNaN())) this else Double.NaN
