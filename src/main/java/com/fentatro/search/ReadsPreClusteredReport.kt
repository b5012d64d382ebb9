/*
 * Returns readsPreClustered from the first CloneAssemblerReport in the bundle as text. It gives an
 * empty string when the bundle holds no such report, and "Can't parse report" when reading the
 * value throws a JacksonException.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.CloneAssemblerReport

/** Report: reads amount in pre clusters */
class ReadsPreClusteredReport : (CalcContext, ReportMetrics.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val reports = bundle.reports.filterIsInstance<CloneAssemblerReport>()
        if (reports.isEmpty()) return ""
        return try {
            reports.first().readsPreClustered.toString()
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }
}
