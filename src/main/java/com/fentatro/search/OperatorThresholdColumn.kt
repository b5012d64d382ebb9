/*
 * Reports the threshold of one operator inside the group filter of the first
 * RefineTagsAndSortReport in a report list. The operator is chosen by the index given at
 * construction. Its threshold is read from either a multi-histogram or a generic histogram
 * operator report.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.mitool.refinement.gfilter.GenericHistOpReport
import com.fentatro.mitool.refinement.gfilter.GroupFilterReport
import com.fentatro.mitool.refinement.gfilter.MultiHistOpReport
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class OperatorThresholdColumn(private val operatorIndex: Int) :
    ((CalcContext, CommandReports.ReportList) -> String?) {
    override fun invoke(calc: CalcContext, reportList: CommandReports.ReportList): String? =
        with(calc) { operatorThreshold(calc, reportList, operatorIndex) }

    // Threshold of the filter operator at the given index, if it is a histogram operator
    private fun operatorThreshold(calc: CalcContext, reportList: CommandReports.ReportList, index: Int): String {
        // Checking for a RefineTagsAndSortReport first ensures that the first() calls below find
        // one instead of throwing NoSuchElementException.
        return if (reportList.reports.none { it is RefineTagsAndSortReport })
            ""
        else with(calc) {
            // A JacksonException while reading the report gives the text "Can't parse report" in
            // place of a threshold.
            try {
                // A MultiHistOpReport at the index is tried first, then a GenericHistOpReport. An
                // index out of range, a missing correction or filter report, or another operator
                // type gives "". The threshold is printed through toString.
                reportList.reports.filterIsInstance<RefineTagsAndSortReport>().first()
                    .correctionReport
                    ?.filterReport
                    ?.let { it as? GroupFilterReport }
                    ?.operatorReports
                    ?.getOrNull(index)
                    ?.operatorReport
                    ?.let { it as? MultiHistOpReport }
                    ?.threshold
                    ?: reportList.reports.filterIsInstance<RefineTagsAndSortReport>().first()
                        .correctionReport
                        ?.filterReport
                        ?.let { it as? GroupFilterReport }
                        ?.operatorReports
                        ?.getOrNull(index)
                        ?.operatorReport
                        ?.let { it as? GenericHistOpReport }
                        ?.threshold
                    ?: ""
            } catch (e: JacksonException) {
                "Can't parse report"
            }.toString()
        }
    }
}
