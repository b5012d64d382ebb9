/*
 * Carries the record counts and per-tag step reports of a tag correction run, serialized to JSON
 * under fixed property names and rendered as text by writeReport. outputRecords is mutable, so it
 * can be set after the report is built.
 */
package com.fentatro.mitool.refinement

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.refinement.gfilter.KeyedFilterReport
import com.fentatro.search.Formats
import com.fentatro.util.Report

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT,
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT
)
data class TagCorrectionReport(
    @JsonProperty("inputRecords") val inputRecords: Long,
    @JsonProperty("outputRecords") var outputRecords: Long,
    @JsonProperty("steps") val steps: List<TagCorrectionStepReport>,
    @JsonProperty("filterReport") val filterReport: KeyedFilterReport?
): Report {
    override fun writeReport(formats: Formats) {
        formats.addValue("Number of input records", inputRecords)
        // The output count is passed with inputRecords as its reference total.
        formats.addCount("Number of output records", outputRecords, inputRecords)
        for (step in steps) {
            // The title drops the word correction for steps where no sequence correction was
            // performed; each step then writes one level deeper.
            if (step.sequenceCorrectionWasPerformed) {
                formats.addTitle("${step.tagName} correction report:")
            } else {
                formats.addTitle("${step.tagName} report:")
            }
            step.write(formats.nested())
        }
        // The filter section is written only when a filter report exists.
        if (filterReport != null) {
            formats.addTitle("Filter report:")
            filterReport.writeReport(formats.nested())
        }
    }
}
