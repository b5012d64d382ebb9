/*
 * Rates each clone-grouping report in a bundle by the share of input cell barcodes that landed in
 * a found group, grading it OK, WARN or ALERT against two thresholds. isApplicable tells the
 * caller whether any such report exists, and check then returns one result per report.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneGroupingReport
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import com.fentatro.valrevo.qc.checks.QcChecker.Direction
import com.fentatro.valrevo.qc.checks.QcChecker.Direction.HigherBetter
import com.fentatro.valrevo.qc.checks.QcChecker.Direction.LowerBetter
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.ALERT
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.OK
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.WARN

class CellBarcodeGroupingChecker(
    private val direction: Direction,
    private val boundaries: QcCheckWithBoundaries,
) : QcChecker {
    override fun isApplicable(bundle: CommandReportBundle): Boolean {
        return bundle.findReports<CloneGroupingReport>().isNotEmpty()
    }

    override fun check(bundle: CommandReportBundle): List<QcCheckResult> {
        // Each grouper report must be a SingleCellGroupingReportByOverlappingCellIds: a null one
        // fails the !! and any other type fails the cast, which stops the whole check.
        return bundle.findReports<CloneGroupingReport>().map { (cmd, report) ->
            val grouperReport = report.grouperReport!!
                    as SingleCellGroupingReportByOverlappingCellIds
            // This is floating division, so 300 grouped out of 400 input barcodes gives 0.75. Zero
            // input barcodes gives Infinity or NaN, and NaN fails every comparison below, so it
            // ends up as ALERT.
            val value = (grouperReport.cellBarcodesWithFoundGroups.toDouble() / grouperReport.inputCellBarcodes)
            QcCheckResult(
                cmd,
                when (direction) {
                    // With middle 0.5 and upper 0.8, a value of 0.75 passes only the middle bound,
                    // so it is graded WARN.
                    HigherBetter -> when {
                        value >= boundaries.upper -> OK
                        value >= boundaries.middle -> WARN
                        else -> ALERT
                    }
                    // Here middle is the highest value still OK and upper is the highest value
                    // still WARN.
                    LowerBetter -> when {
                        value <= boundaries.middle -> OK
                        value <= boundaries.upper -> WARN
                        else -> ALERT
                    }
                },
                boundaries,
                mapOf(
                    "printedValue" to AbstractPresetBundleRaw.formatValue(value),
                    "value" to value,
                )
            )
        }
    }
}
