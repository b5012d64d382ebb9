/*
 * Returns the overlapped count of the first AlignerReport in the list as text. It returns "" when
 * the list holds no AlignerReport and "Can't parse report" if reading throws JacksonException.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport

class OverlappedReads : (CalcContext, CommandReports.ReportList) -> String {

    override fun invoke(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList
    ): String = reportList.reports
        .filterIsInstance<AlignerReport>()
        .takeIf { it.isNotEmpty() }
        ?.let { reports ->
            try {
                val report = reports.first() as AlignerReport
                report.overlapped.toString()
            } catch (e: JacksonException) {
                "Can't parse report"
            }
        } ?: ""

}
