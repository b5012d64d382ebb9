/*
 * Sums the count of every invalid group in the first AssembleCellsReport's grouper report and
 * returns the total as text. It returns an empty string without such a report, and "Can't parse
 * report" on a JacksonException.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AssembleCellsReport

class InvalidGroupsText() : (CalcContext, Reports.ReportBundle) -> String {
    override fun invoke(p1: CalcContext, p2: Reports.ReportBundle): String = invalidGroupsText(p1, p2)
    private fun invalidGroupsText(context: CalcContext, bundle: Reports.ReportBundle): String {
        return bundle.reports
            .filterIsInstance<AssembleCellsReport>()
            .let if1@ { reports ->
                if (reports.isEmpty()) return@if1 ""
                return@if1 try {
                    // Counts 4 and 1 give "5"; an empty invalid-group list gives zero.
                    reports.first().grouperReport.invalidGroups.sumOf { it.count }.toString()
                } catch (_: JacksonException) {
                    return@if1 "Can't parse report"
                }
            }
    }
}
