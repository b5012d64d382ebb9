/*
 * Column function showing the overlapped count of the first AlignerReport in the list, or an empty
 * string when the list holds none.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport

class OverlappedCountColumn : (CalcContext, ReportList) -> String {
    override fun invoke(calcContext: CalcContext, reports: ReportList) = formatOverlapped(calcContext, reports)

    private fun formatOverlapped(
        calcContext: CalcContext,
        reports: ReportList
    ): String {
        val alignerReport = reports.reports.filterIsInstance<AlignerReport>().firstOrNull() ?: return ""
        // If reading the field throws JacksonException, the cell shows "Can't parse report"
        // instead of failing.
        return try {
            alignerReport.overlapped.toString()
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }
}
