/*
 * Returns, as text, the unassignedAlignments count from the pre-clone section of the first
 * CloneAssemblerReport in the bundle.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.assembler.preclone.PreCloneAssemblerReport
import com.fentatro.valrevo.cli.CloneAssemblerReport

/** Report: count of [PreCloneAssemblerReport.unassignedAlignments] */
class UnassignedAlignmentsCountReport : (CalcContext, ReportMetrics.ReportBundle) -> String {

    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val reports = bundle.reports.filterIsInstance<CloneAssemblerReport>()
        if (reports.isEmpty()) return ""
        // No report, a null pre-clone section or a null count gives an empty string; only a
        // JacksonException produces the "Can't parse report" message.
        return try {
            (reports.first().preCloneAssemblerReport?.unassignedAlignments ?: "").toString()
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }
}
