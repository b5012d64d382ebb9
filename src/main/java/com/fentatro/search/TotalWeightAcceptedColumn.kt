/*
 * Prints the total weight the group filter accepted, taken from the first RefineTagsAndSortReport
 * in a report list. It prints an empty string when any link in the chain is missing.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.mitool.refinement.gfilter.GroupFilterReport
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class TotalWeightAcceptedColumn : ((CalcContext, CommandReports.ReportList) -> String?) {
    override fun invoke(calc: CalcContext, reportList: CommandReports.ReportList): String? {
        // The guard ensures first() below finds a RefineTagsAndSortReport.
        return if (reportList.reports.none { it is RefineTagsAndSortReport })
            ""
        else with(calc) {
            // A JacksonException here gives the text "Can't parse report", whereas the ratio
            // columns give an empty cell.
            try {
                reportList.reports.filterIsInstance<RefineTagsAndSortReport>().first()
                    .correctionReport
                    ?.filterReport
                    ?.let { it as? GroupFilterReport }
                    ?.totalWeightAccepted
                    ?.toString() ?: ""
            } catch (e: JacksonException) {
                "Can't parse report"
            }
        }
    }
}
