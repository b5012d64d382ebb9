/*
 * Column function giving overlappedAligned divided by totalReadsProcessed from the first
 * AlignerReport, formatted by AbstractPresetBundleRaw.formatDefault. Each value is looked up on
 * its own, and a missing report or a JacksonException on either read leaves the cell empty.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport

class OverlappedAlignedPercentTextColumn : (CalcContext, ReportList) -> String {
    override fun invoke(calcContext: CalcContext, reports: ReportList) =
        formatOverlappedAlignedPercentText(calcContext, reports)

    private fun formatOverlappedAlignedPercentText(
        calcContext: CalcContext,
        reports: ReportList
    ): String {
        val overlappedAligned = try {
            reports.reports.filterIsInstance<AlignerReport>().firstOrNull()?.overlappedAligned
        } catch (e: JacksonException) {
            null
        }

        val processed = try {
            reports.reports.filterIsInstance<AlignerReport>().firstOrNull()?.totalReadsProcessed
        } catch (e: JacksonException) {
            null
        }

        // Both counts must be non-null: 25 of 100 processed passes 0.25 to formatDefault, while 0
        // processed yields a Double NaN or Infinity rather than an exception.
        return when {
            overlappedAligned != null && processed != null ->
                AbstractPresetBundleRaw.formatDefault(overlappedAligned.toDouble() / processed.toDouble())
            else -> ""
        }
    }
}
