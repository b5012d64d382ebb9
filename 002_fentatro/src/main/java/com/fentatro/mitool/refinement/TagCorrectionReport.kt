/*
 * Holds the totals for one tag correction run and renders them as text. The overall time and
 * record counts come first, then one nested section per step, then the optional filter report.
 * Each step writes itself through TagCorrectionStepReport.write into a nested writer.
 */
package com.fentatro.mitool.refinement

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.refinement.gfilter.KeyedFilterReport
import com.fentatro.qc.ReportWriter
import com.fentatro.util.FormatUtils
import com.fentatro.util.Report

@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT,
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT
)
data class TagCorrectionReport(
    @field:JsonIgnore
    val correctionTimeNanos: Long = 0,
    @JsonProperty("inputRecords")
    val inputRecords: Long,
    @JsonProperty("outputRecords")
    var outputRecords: Long,
    @JsonProperty("steps")
    val steps: List<TagCorrectionStepReport>,
    @JsonProperty("filterReport")
    val filterReport: KeyedFilterReport?
) : Report {
    override fun writeReport(fa: ReportWriter) {
        fa.add("Time spent in correction", FormatUtils.nanoTimeToString(correctionTimeNanos))
        fa.add("Number of input records", inputRecords)
        // Written as a ratio to inputRecords, for example 900 output records against 1000 input
        // records.
        fa.addRatio("Number of output records", outputRecords, inputRecords)
        for (report in steps) {
            // The heading wording shows whether correction actually ran for this tag.
            if (report.correctionRan) {
                fa.addLine("${report.tagName} correction report:")
            } else {
                fa.addLine("${report.tagName} report:")
            }
            report.write(fa.nested())
        }
        // The whole section is skipped when no filter report was attached.
        filterReport?.let {
            fa.addLine("Filter report:")
            it.writeReport(fa.nested())
        }
    }
}
