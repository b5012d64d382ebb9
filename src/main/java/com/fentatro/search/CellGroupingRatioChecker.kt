/*
 * Grades each cell assembly report in a run by the share of its input cell barcodes that ended up
 * in a group. hasReports tells the caller whether any such report exists, and evaluate yields one
 * QcCheckResult per report found, pairing that report's command with a status picked from the
 * ratio, the configured direction and the boundaries.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AssembleCellsReport
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import java.nio.file.Path

class CellGroupingRatioChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries
) : QcChecker {

    override fun hasReports(runReport: RunReport): Boolean =
        runReport.findReport<AssembleCellsReport>().toList().isNotEmpty()

    override fun evaluate(runReport: RunReport, path: Path): List<QcCheckResult> {
        return runReport.findReport<AssembleCellsReport>().map { (command, report) ->
            val r = report.grouperReport!! as SingleCellGroupingReportByOverlappingCellIds
            // A zero denominator gives NaN (0/0) or Infinity instead of throwing, and NaN fails
            // every comparison below, so it grades ALERT in either direction.
            val ratio: Double = r.cellBarcodesWithFoundGroups.toDouble() / r.inputCellBarcodes
            val status = when (direction) {
                // Higher is better: with middle 0.5 and upper 0.8, a ratio of 0.6 gives WARN and
                // 0.4 gives ALERT.
                QcChecker.Direction.Over ->
                    when {
                        ratio >= boundaries.upper -> QcChecker.QualityStatus.OK
                        ratio >= boundaries.middle -> QcChecker.QualityStatus.WARN
                        else -> QcChecker.QualityStatus.ALERT
                    }
                QcChecker.Direction.Below ->
                    when {
                        ratio <= boundaries.middle -> QcChecker.QualityStatus.OK
                        ratio <= boundaries.upper -> QcChecker.QualityStatus.WARN
                        else -> QcChecker.QualityStatus.ALERT
                    }
            }
            // Keeps both a formatted string for display and the raw double.
            QcCheckResult(command, status, boundaries, mapOf("printedValue" to AbstractPresetBundleRaw.formatValue(ratio), "value" to ratio))
        }.toList()
    }
}
