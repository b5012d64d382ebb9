package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.search.Formats

/** The report of a filter part that has nothing to report. */
@JsonTypeName("dummy_report")
object DummyKeyedFilterReport : KeyedFilterReport {
    override fun getNestedReports(): List<KeyedFilterReport> = emptyList()

    override fun plus(other: KeyedFilterReport): KeyedFilterReport = this

    override fun writeReport(formats: Formats) {}
}
