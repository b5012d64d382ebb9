/*
 * Returns, as text, the total that the first AlignerReport in the list records for the given
 * chains in its chain-usage summary.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport
import io.lorvivel.core.Chains

class ChainUsageTotal(private val chains: Chains) : (CalcContext, CommandReports.ReportList) -> String {

    override fun invoke(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList
    ): String = reportList.reports
        .filterIsInstance<AlignerReport>()
        .takeIf { it.isNotEmpty() }
        ?.let { reports ->
            try {
                val report = reports.first() as AlignerReport
                val summary = report.chainUsage
                // A missing chain entry or an empty report list ends as "", while a
                // JacksonException gives "Can't parse report".
                summary.chains[chains]?.total?.toString()
            } catch (e: JacksonException) {
                "Can't parse report"
            }
        } ?: ""

}
