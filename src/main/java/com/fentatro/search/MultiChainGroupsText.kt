/*
 * Sums the count of each entry in groupsWithMoreThanTwoChainOfTheSameType from the first
 * AssembleCellsReport and returns that total as text. A bundle without that report gives an empty
 * string, and a JacksonException while reading gives "Can't parse report".
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AssembleCellsReport

class MultiChainGroupsText() : (CalcContext, Reports.ReportBundle) -> String {
    override fun invoke(p1: CalcContext, p2: Reports.ReportBundle): String = multiChainGroupsText(p1, p2)
    private fun multiChainGroupsText(context: CalcContext, bundle: Reports.ReportBundle): String {
        return bundle.reports
            .filterIsInstance<AssembleCellsReport>()
            .let if1@ { reports ->
                if (reports.isEmpty()) return@if1 ""
                return@if1 try {
                    // An empty list sums to zero, so the text is a zero, not an empty string.
                    reports.first().grouperReport.groupsWithMoreThanTwoChainOfTheSameType.sumOf { it.count }.toString()
                } catch (_: JacksonException) {
                    return@if1 "Can't parse report"
                }
            }
    }
}
