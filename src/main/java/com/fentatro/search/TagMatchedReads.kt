/*
 * Returns, as text, the matched-read count from the tag parsing report of the first AlignerReport
 * in the list.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport

class TagMatchedReads : (CalcContext, CommandReports.ReportList) -> String {

    override fun invoke(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList
    ): String = reportList.reports
        .filterIsInstance<AlignerReport>()
        .takeIf { it.isNotEmpty() }
        ?.let { reports ->
            try {
                val report = reports.first() as AlignerReport
                val summary = report.tagParsingReport
                // No aligner report or no tag parsing report yields "", and a JacksonException
                // yields "Can't parse report".
                summary?.matchedReads?.toString()
            } catch (e: JacksonException) {
                "Can't parse report"
            }
        } ?: ""

}
