/*
 * Turns the group filter statistics in a report list into the fraction of groups that were
 * accepted, returned as a formatted ratio string. invoke hands the work to acceptedGroupsRatio.
 * That method reads the accepted and total group counts from the first RefineTagsAndSortReport and
 * divides them.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.refinement.gfilter.GroupFilterReport
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class AcceptedGroupsRatioColumn : ((CalcContext, CommandReports.ReportList) -> String?) {
    override fun invoke(calc: CalcContext, reportList: CommandReports.ReportList): String? =
        with(calc) { acceptedGroupsRatio(calc, reportList) }

    private fun acceptedGroupsRatio(calc: CalcContext, reportList: CommandReports.ReportList): String {
        // This is null when there is no RefineTagsAndSortReport, no correction or filter report,
        // or a filter that is not a GroupFilterReport; a JacksonException while reading also gives
        // null.
        val acceptedGroupsCount: Number? =
            try {
                reportList.reports.filterIsInstance<RefineTagsAndSortReport>()
                    .firstOrNull()
                    ?.correctionReport
                    ?.filterReport
                    ?.let { it as? GroupFilterReport }
                    ?.numberOfGroupsAccepted
            } catch (e: JacksonException) {
                null
            }
        val allGroupsCount: Number? =
            try {
                reportList.reports.filterIsInstance<RefineTagsAndSortReport>()
                    .firstOrNull()
                    ?.correctionReport
                    ?.filterReport
                    ?.let { it as? GroupFilterReport }
                    ?.numberOfGroups
            } catch (e: JacksonException) {
                null
            }

        // If either count is missing, the cell is empty instead of an error.
        if (acceptedGroupsCount == null || allGroupsCount == null) {
            return ""
        }
        // The accepted count's runtime type picks the division, and the total is cast to that same
        // type. For example, 30L of 120L gives 0.25. Any type other than Long or Double throws
        // IllegalArgumentException.
        val ratio = when (acceptedGroupsCount) {
            is Long -> acceptedGroupsCount.toDouble() / (allGroupsCount as Long)
            is Double -> acceptedGroupsCount / (allGroupsCount as Double)
            else -> throw IllegalArgumentException()
        }
        return AbstractPresetBundleRaw.formatRatio(ratio)
    }
}
