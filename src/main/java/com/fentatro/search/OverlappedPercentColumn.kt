/*
 * Column function giving overlapped divided by totalReadsProcessed from the first AlignerReport,
 * formatted by AbstractPresetBundleRaw.formatDefault. Each value is read separately, and a missing
 * report or a JacksonException on either read leaves the cell empty.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport

class OverlappedPercentColumn : (CalcContext, ReportList) -> String {
    override fun invoke(calcContext: CalcContext, reports: ReportList) =
        formatOverlappedPercent(calcContext, reports)

    private fun formatOverlappedPercent(
        calcContext: CalcContext,
        reports: ReportList
    ): String {
        val overlapped = try {
            reports.reports.filterIsInstance<AlignerReport>().firstOrNull()?.overlapped
        } catch (e: JacksonException) {
            null
        }

        val processed = try {
            reports.reports.filterIsInstance<AlignerReport>().firstOrNull()?.totalReadsProcessed
        } catch (e: JacksonException) {
            null
        }

        // Both counts must be non-null: 30 of 120 processed passes 0.25 to formatDefault, while 0
        // processed yields NaN or Infinity, not an exception.
        return when {
            overlapped != null && processed != null ->
                AbstractPresetBundleRaw.formatDefault(overlapped.toDouble() / processed.toDouble())
            else -> ""
        }
    }
}
