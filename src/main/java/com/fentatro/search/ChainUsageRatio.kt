/*
 * Divides the total that the first AlignerReport in the list records for the given chains in its
 * chain-usage summary by that report's aligned count, then formats the quotient with
 * AbstractPresetBundleRaw.formatRatio. The result is an empty string when there is no aligner
 * report, when the chains have no entry, or when reading throws JacksonException.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport
import io.lorvivel.core.Chains

class ChainUsageRatio(private val chains: Chains) : (CalcContext, CommandReports.ReportList) -> String {

    override fun invoke(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList
    ): String {
        val totalReportOpt: Number? = reportList.reports.filterIsInstance<AlignerReport>().takeIf { it.isNotEmpty() }
            ?.let { reports ->
                try {
                    val report = reports.first() as AlignerReport
                    val summary = report.chainUsage
                    summary.chains[chains]?.total
                } catch (e: JacksonException) {
                    null
                }
            }

        val totalOpt: Number? = reportList.reports.filterIsInstance<AlignerReport>().takeIf { it.isNotEmpty() }
            ?.let { reports ->
                try {
                    val report = reports.first() as AlignerReport
                    report.aligned
                } catch (e: JacksonException) {
                    null
                }
            }

        return if (totalOpt == null || totalReportOpt == null)
            ""
        else {
            // The denominator is cast to the numerator's type, so both must be Long or both
            // Double. For 250 and 1000 this gives 0.25, and a zero denominator gives Infinity or
            // NaN instead of throwing.
            val ratio: Double = when (totalReportOpt) {
                is Long -> totalReportOpt.toDouble() / (totalOpt as Long)
                is Double -> totalReportOpt / (totalOpt as Double)
                else -> throw IllegalArgumentException()
            }
            AbstractPresetBundleRaw.formatRatio(ratio)
        }
    }
}
