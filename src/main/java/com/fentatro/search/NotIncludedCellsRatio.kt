/*
 * Computes the share of input cell barcodes left out because of contamination, as a percentage
 * string, using the first AssembleCellsReport in the bundle. The numerator is
 * cellsNotIncludedBecauseContamination and the denominator is inputCellBarcodes. Both are taken
 * from that report's grouperReport and default to 0L when it is not a
 * SingleCellGroupingReportByOverlappingCellIds. A JacksonException while reading either count
 * makes it null, and then the result is an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw.Companion.toPercents
import com.fentatro.valrevo.cli.AssembleCellsReport
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds

class NotIncludedCellsRatio : Function2<CalcContext, CommandReports.ReportBundle, String> {
    override fun invoke(calcContext: CalcContext, bundle: CommandReports.ReportBundle): String =
        with(calcContext) {
            with(bundle) {
                reports
                    .filterIsInstance<AssembleCellsReport>().let { assembleCellsReport ->
                        val cellsNotIncludedBecauseContamination: Number? = assembleCellsReport
                            .ifNotEmpty {
                                // Only the first AssembleCellsReport is read, and later reports in
                                // the bundle are ignored.
                                try {
                                    (this
                                        .first()
                                        .grouperReport as? SingleCellGroupingReportByOverlappingCellIds)
                                        ?.cellsNotIncludedBecauseContamination
                                        ?: 0L
                                } catch (e: JacksonException) {
                                    // Catching the parse failure here keeps a malformed grouper
                                    // report from aborting the calculation, leaving an empty
                                    // result instead.
                                    null
                                }
                            }
                        val inputCellBarcodes: Number? = assembleCellsReport
                            .ifNotEmpty {
                                try {
                                    (this
                                        .first()
                                        .grouperReport as? SingleCellGroupingReportByOverlappingCellIds)
                                        ?.inputCellBarcodes
                                        ?: 0L
                                } catch (e: JacksonException) {
                                    null
                                }
                            }

                        // Both counts must be present before dividing. For example, 20L cells not
                        // included over 400L input barcodes gives 0.05 before toPercents formats
                        // it. The denominator is cast to the numerator's runtime type, and any
                        // other Number type throws IllegalArgumentException.
                        if (cellsNotIncludedBecauseContamination != null && inputCellBarcodes != null) {
                            when (cellsNotIncludedBecauseContamination) {
                                is Long -> (cellsNotIncludedBecauseContamination.toDouble() / (inputCellBarcodes as Long)).toPercents()
                                is Double -> (cellsNotIncludedBecauseContamination / (inputCellBarcodes as Double)).toPercents()
                                else -> throw IllegalArgumentException()
                            }
                        } else ""
                    }
            }
        }
}
