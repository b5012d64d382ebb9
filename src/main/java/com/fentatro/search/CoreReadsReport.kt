/*
 * Returns the coreReads value of the first CloneAssemblerReport in the bundle as text. It gives an
 * empty string when there is no such report, and "Can't parse report" when reading the value
 * throws a JacksonException.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.CloneAssemblerReport

/** Report: reads count in core sequences */
class CoreReadsReport : (CalcContext, ReportMetrics.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val reports = bundle.reports.filterIsInstance<CloneAssemblerReport>()
        if (reports.isEmpty()) return ""
        return try {
            reports.first().coreReads.toString()
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }
}
