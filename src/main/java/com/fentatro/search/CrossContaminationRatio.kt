/*
 * Computes cross-contamination as a percentage of total clonotypes, using the first
 * AssembleCellsReport in the bundle. Unlike the cell-barcode ratios, it handles both grouper
 * report kinds. The numerator comes from detectedCrossContamination or cloneContamination
 * depending on the grouper's type, while totalClonotypes is read from whatever grouper report is
 * present. A JacksonException in either read leaves that value null, and a null value produces an
 * empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw.Companion.toPercents
import com.fentatro.valrevo.cli.AssembleCellsReport
import com.fentatro.valrevo.clonegrouping.BaseSingleCellGroupingReport
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds

class CrossContaminationRatio : Function2<CalcContext, CommandReports.ReportBundle, String> {
    override fun invoke(calcContext: CalcContext, bundle: CommandReports.ReportBundle): String =
        with(calcContext) {
            with(bundle) {
                reports
                    .filterIsInstance<AssembleCellsReport>().let { assembleCellsReport ->
                        val crossContaminations: Number? = assembleCellsReport
                            .ifNotEmpty {
                                try {
                                    // This when is used as an expression and has no else branch,
                                    // so Kotlin requires these two type checks to cover every
                                    // possible grouperReport type.
                                    when (val it = first().grouperReport) {
                                        is BaseSingleCellGroupingReport -> it.detectedCrossContamination
                                        is SingleCellGroupingReportByOverlappingCellIds -> it.cloneContamination
                                    }
                                } catch (e: JacksonException) {
                                    null
                                }
                            }
                        val totalClonotypes: Number? = assembleCellsReport
                            .ifNotEmpty {
                                try {
                                    first().grouperReport.totalClonotypes
                                } catch (e: JacksonException) {
                                    null
                                }
                            }

                        if (crossContaminations != null && totalClonotypes != null) {
                            // For example, 3L cross-contaminations over 60L total clonotypes gives
                            // 0.05 before toPercents formats it. The denominator is cast to the
                            // numerator's runtime type.
                            when (crossContaminations) {
                                is Long -> (crossContaminations.toDouble() / (totalClonotypes as Long)).toPercents()
                                is Double -> (crossContaminations / (totalClonotypes as Double)).toPercents()
                                else -> throw IllegalArgumentException()
                            }
                        } else ""
                    }
            }
        }
}
