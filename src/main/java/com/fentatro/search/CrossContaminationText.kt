/*
 * Turns a report bundle into cross-contamination text by reading the first AssembleCellsReport and
 * printing the figure held by its grouper report. A bundle without such a report gives an empty
 * string. A JacksonException while reading gives "Can't parse report". The CalcContext argument is
 * accepted but never read.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AssembleCellsReport
import com.fentatro.valrevo.clonegrouping.BaseSingleCellGroupingReport
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds

class CrossContaminationText() : (CalcContext, Reports.ReportBundle) -> String {
    override fun invoke(p1: CalcContext, p2: Reports.ReportBundle): String = crossContaminationText(p1, p2)
    private fun crossContaminationText(context: CalcContext, bundle: Reports.ReportBundle): String {
        return bundle.reports
            .filterIsInstance<AssembleCellsReport>()
            .let if1@ { reports ->
                if (reports.isEmpty()) return@if1 ""
                return@if1 try {
                    val prep = reports.first()
                    // The when has no else branch, so as an expression it compiles only if these
                    // two types cover every grouper report type. Each branch reads a differently
                    // named field.
                    return@if1 when (prep.grouperReport) {
                        is BaseSingleCellGroupingReport -> (prep.grouperReport as BaseSingleCellGroupingReport).detectedCrossContamination.toString()
                        is SingleCellGroupingReportByOverlappingCellIds -> (prep.grouperReport as SingleCellGroupingReportByOverlappingCellIds).cloneContamination.toString()
                    }
                } catch (_: JacksonException) {
                    return@if1 "Can't parse report"
                }
            }
    }
}
