/*
 * Computes the share of total weight that the group filter accepted, read from the first
 * RefineTagsAndSortReport in a report list and returned as a formatted ratio string. An empty
 * string stands in when the weights can't be read.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.refinement.gfilter.GroupFilterReport
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class AcceptedWeightRatioColumn : ((CalcContext, CommandReports.ReportList) -> String?) {
    override fun invoke(calc: CalcContext, reportList: CommandReports.ReportList): String? =
        with(calc) { acceptedWeightRatio(calc, reportList) }

    private fun acceptedWeightRatio(calc: CalcContext, reportList: CommandReports.ReportList): String {
        // Despite its name, this holds totalWeightAccepted, and the next value holds totalWeight.
        // Each is null if any link in the chain is absent or reading throws JacksonException.
        val acceptedGroupsCount: Number? =
            try {
                reportList.reports.filterIsInstance<RefineTagsAndSortReport>()
                    .firstOrNull()
                    ?.correctionReport
                    ?.filterReport
                    ?.let { it as? GroupFilterReport }
                    ?.totalWeightAccepted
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
                    ?.totalWeight
            } catch (e: JacksonException) {
                null
            }

        if (acceptedGroupsCount == null || allGroupsCount == null) {
            return ""
        }
        // A Double accepted weight of 2.5 against 10.0 gives 0.25. The total must share the
        // accepted value's runtime type or the cast throws. A Long total of 0 divides as a Double
        // and yields Infinity.
        val ratio = when (acceptedGroupsCount) {
            is Long -> acceptedGroupsCount.toDouble() / (allGroupsCount as Long)
            is Double -> acceptedGroupsCount / (allGroupsCount as Double)
            else -> throw IllegalArgumentException()
        }
        return AbstractPresetBundleRaw.formatRatio(ratio)
    }
}
