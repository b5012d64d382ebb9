/*
 * Reports, as text, the coverage value that the first AlignerReport in the list holds for one gene
 * feature.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport
import io.lorvivel.core.GeneFeature

internal class GeneFeatureCoverage(private val feature: GeneFeature) : (CalcContext, CommandReports.ReportList) -> String {

    override fun invoke(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList
    ): String = reportList.reports
        .filterIsInstance<AlignerReport>()
        .takeIf { it.isNotEmpty() }
        ?.let { reports ->
            try {
                val report = reports.first() as AlignerReport

                // A feature missing from the coverage map, or no aligner report at all, yields "",
                // and a JacksonException yields "Can't parse report".
                report.coverage[feature]?.toString()
            } catch (e: JacksonException) {
                "Can't parse report"
            }
        } ?: ""

}
