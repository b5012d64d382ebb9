/*
 * Produces a text cell holding the number of groups the group filter accepted, read from the first
 * RefineTagsAndSortReport in a report list. The class is itself a function from context and report
 * list to String, and invoke only forwards to the private method.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.mitool.refinement.gfilter.GroupFilterReport
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class AcceptedGroupsCount : (CalcContext, CommandReports.ReportList) -> String {

    private fun acceptedGroupsCount(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList,
    ): String {
        val commandReports = CommandReports.instance
        // Only the first correction report counts, and a list without one gives an empty string.
        return reportList.reports
            .filterIsInstance<RefineTagsAndSortReport>()
            .let { correctionReports ->
                if (correctionReports.isEmpty()) {
                    ""
                } else {
                    // Gives an empty string when the filter report is not a GroupFilterReport or
                    // has no accepted count; a JacksonException raised while reading gives the
                    // fixed text instead.
                    try {
                        (correctionReports
                            .first()
                            .correctionReport
                            .filterReport as? GroupFilterReport)
                            ?.numberOfGroupsAccepted
                            ?.toString() ?: ""
                    } catch (e: JacksonException) {
                        "Can't parse report"
                    }
                }
            }
    }

    override fun invoke(calcContext: CalcContext, reportList: CommandReports.ReportList): String {
        return acceptedGroupsCount(calcContext, reportList)
    }

}
