/*
 * Divides the overlapped count of the first AlignerReport by its totalReadsProcessed and formats
 * the quotient with AbstractPresetBundleRaw.formatRatio. Each value is read in its own pass over
 * the same report. If either is null, including when there is no aligner report or reading throws
 * JacksonException, the result is an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport

class OverlappedReadsRatio : (CalcContext, CommandReports.ReportList) -> String {

    override fun invoke(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList
    ): String {
        val overlappedOpt: Number? = reportList.reports.filterIsInstance<AlignerReport>().takeIf { it.isNotEmpty() }
            ?.let { reports ->
                try {
                    val report = reports.first() as AlignerReport
                    report.overlapped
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

        return if (totalReadsOpt == null || overlappedOpt == null)
            ""
        else {
            // Overlapped 30 of 120 processed reads, as Longs, gives 0.25. Both values must share
            // one boxed type, and zero processed reads gives Infinity or NaN.
            val ratio: Double = when (overlappedOpt) {
                is Long -> overlappedOpt.toDouble() / (totalReadsOpt as Long)
                is Double -> overlappedOpt / (totalReadsOpt as Double)
                else -> throw IllegalArgumentException()
            }
            AbstractPresetBundleRaw.formatRatio(ratio)
        }
    }

}
