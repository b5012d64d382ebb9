/*
 * Computes the share of groups formed by one clone by dividing groupsFormedByOneClone by
 * totalClonotypes, both taken from the first AssembleCellsReport, and formats the quotient with
 * AbstractPresetBundleRaw.formatRatio. Each operand is read in its own filter-and-read pass, which
 * turns a missing report or a JacksonException into null.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AssembleCellsReport

class AssembleCellsSingleCloneRatio : (CalcContext, ReportBundle) -> String {
    private fun extractSingleCloneRatio(context: CalcContext, bundle: ReportBundle): String {
        val singleCloneGroups: Number? = bundle.reports
            .filterIsInstance<AssembleCellsReport>()
            .let { reports ->
                if (reports.isEmpty()) {
                    return@let null
                }
                try {
                    reports.first().run {
                        return@let grouperReport.groupsFormedByOneClone
                    }
                } catch (e: JacksonException) {
                    return@let null
                }
            }

        val totalClonotypes: Number? = bundle.reports
            .filterIsInstance<AssembleCellsReport>()
            .let { reports ->
                if (reports.isEmpty()) {
                    return@let null
                }
                try {
                    reports.first().run {
                        return@let grouperReport.totalClonotypes
                    }
                } catch (e: JacksonException) {
                    return@let null
                }
            }
        // Missing data in either operand yields an empty string, not an error.
        if (singleCloneGroups == null || totalClonotypes == null) {
            return ""
        }
        // The numerator's runtime type picks the division. A Long numerator is widened to Double
        // first, so 3 of 12 gives 0.25 rather than integer 0, and a zero total gives Infinity or
        // NaN before formatting.
        return when (singleCloneGroups) {
            is Long -> (singleCloneGroups.toDouble() / (totalClonotypes as Long))
            is Double -> (singleCloneGroups / (totalClonotypes as Double))
            else -> throw IllegalArgumentException()
        }.run { AbstractPresetBundleRaw.formatRatio(toDouble()) }
    }

    override fun invoke(context: CalcContext, bundle: ReportBundle): String {
        return extractSingleCloneRatio(context, bundle)
    }
}
