/*
 * Returns, as text, the preClones count from the pre-clone section of the first
 * CloneAssemblerReport in the bundle. It is a single object because it holds no state.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.CloneAssemblerReport

/** Report: preclones count before clustering and assembling */
internal object PreClonesCountReport : (CalcContext, ReportMetrics.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val reports = bundle.reports.filterIsInstance<CloneAssemblerReport>()
        if (reports.isEmpty()) return ""
        // A missing preCloneAssemblerReport or preClones value prints as an empty string; a
        // JacksonException prints "Can't parse report".
        return try {
            (reports.first().preCloneAssemblerReport?.preClones ?: "").toString()
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }
}
