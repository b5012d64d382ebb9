/*
 * Computes the share of contaminated cells among input cell barcodes as a percentage string, using
 * the first AssembleCellsReport in the bundle. Both counts are read separately from that report's
 * grouperReport. Each count falls back to 0L when the grouper is not a
 * SingleCellGroupingReportByOverlappingCellIds, and becomes null when reading it throws a
 * JacksonException. The division runs only when both counts are non-null; otherwise the result is
 * an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw.Companion.toPercents
import com.fentatro.valrevo.cli.AssembleCellsReport
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds

class ContaminatedCellsRatio : Function2<CalcContext, CommandReports.ReportBundle, String> {
    override fun invoke(calcContext: CalcContext, bundle: CommandReports.ReportBundle): String =
        with(calcContext) {
            with(bundle) {
                reports
                    .filterIsInstance<AssembleCellsReport>().let { assembleCellsReport ->
                        val contaminatedCells: Number? = assembleCellsReport
                            .ifNotEmpty {
                                // Only the first AssembleCellsReport is consulted, so any later
                                // ones in the bundle have no effect on the ratio.
                                try {
                                    (this
                                        .first()
                                        .grouperReport as? SingleCellGroupingReportByOverlappingCellIds)
                                        ?.contaminatedCells
                                        ?: 0L
                                } catch (e: JacksonException) {
                                    // A parse failure yields null instead of propagating the
                                    // exception, which later turns the whole result into an empty
                                    // string.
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

                        if (contaminatedCells != null && inputCellBarcodes != null) {
                            // The numerator's runtime type picks the branch, and the denominator
                            // is cast to that same type. For example, 5L contaminated cells over
                            // 200L input barcodes gives 0.025 before toPercents formats it. Any
                            // other Number type throws IllegalArgumentException.
                            when (contaminatedCells) {
                                is Long -> (contaminatedCells.toDouble() / (inputCellBarcodes as Long)).toPercents()
                                is Double -> (contaminatedCells / (inputCellBarcodes as Double)).toPercents()
                                else -> throw IllegalArgumentException()
                            }
                        } else ""
                    }
            }
        }
}
