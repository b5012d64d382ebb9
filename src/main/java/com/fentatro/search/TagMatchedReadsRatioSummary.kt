/*
 * Formats, through AbstractPresetBundleRaw.formatRatio, the fraction of processed reads that the
 * first AlignerReport's tag parsing report counts as matched. Matched reads and
 * totalReadsProcessed are each fetched in their own null-safe pass. When no aligner report exists,
 * the tag parsing report is null, or reading throws JacksonException, the affected value is null
 * and an empty string is returned.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport

class TagMatchedReadsRatioSummary : (CalcContext, CommandReports.ReportList) -> String {

    override fun invoke(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList
    ): String {
        val matchedReadsOpt: Number? = reportList.reports.filterIsInstance<AlignerReport>().takeIf { it.isNotEmpty() }
            ?.let { reports ->
                try {
                    val report = reports.first() as AlignerReport
                    val summary = report.tagParsingReport
                    summary?.matchedReads
                } catch (e: JacksonException) {
                    null
                }
            }

        val totalReadsOpt: Number? = reportList.reports.filterIsInstance<AlignerReport>().takeIf { it.isNotEmpty() }
            ?.let { reports ->
                try {
                    val report = reports.first() as AlignerReport
                    report.totalReadsProcessed
                } catch (e: JacksonException) {
                    null
                }
            }

        return if (totalReadsOpt == null || matchedReadsOpt == null)
            ""
        else {
            // The denominator takes the numerator's boxed type, so 45 matched of 60 reads as Longs
            // gives 0.75. Zero reads gives Infinity or NaN.
            val ratio: Double = when (matchedReadsOpt) {
                is Long -> matchedReadsOpt.toDouble() / (totalReadsOpt as Long)
                is Double -> matchedReadsOpt / (totalReadsOpt as Double)
                else -> throw IllegalArgumentException()
            }
            AbstractPresetBundleRaw.formatRatio(ratio)
        }
    }

}
