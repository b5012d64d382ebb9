/*
 * Grades each cell assembly report by the fraction of groups that hold more than two chains of one
 * type. The counts of all listed multi-chain entries are summed, divided by the total number of
 * groups, and graded against the boundaries in the configured direction, giving one QcCheckResult
 * per report.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AssembleCellsReport
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import java.nio.file.Path

class MultiChainGroupsChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries
) : QcChecker {

    override fun hasReports(runReport: RunReport): Boolean =
        runReport.findReport<AssembleCellsReport>().toList().isNotEmpty()

    override fun evaluate(runReport: RunReport, path: Path): List<QcCheckResult> {
        return runReport.findReport<AssembleCellsReport>().map { (command, report) ->
            val groupsWithMultiChains = report.grouperReport.groupsWithMoreThanTwoChainOfTheSameType.sumOf { it.count }
            // If numberOfGroups and the sum are both 0, the ratio is NaN, which fails every
            // comparison and grades ALERT.
            val ratio = groupsWithMultiChains.toDouble() / report.grouperReport.numberOfGroups.toDouble()
            val status = when (direction) {
                QcChecker.Direction.Over ->
                    when {
                        ratio >= boundaries.upper -> QcChecker.QualityStatus.OK
                        ratio >= boundaries.middle -> QcChecker.QualityStatus.WARN
                        else -> QcChecker.QualityStatus.ALERT
                    }
                // With middle 0.05 and upper 0.1, a ratio of 0.07 gives WARN and 0.12 gives ALERT.
                QcChecker.Direction.Below ->
                    when {
                        ratio <= boundaries.middle -> QcChecker.QualityStatus.OK
                        ratio <= boundaries.upper -> QcChecker.QualityStatus.WARN
                        else -> QcChecker.QualityStatus.ALERT
                    }
            }
            // Stores the value twice: formatted for printing and as the raw double.
            QcCheckResult(
                command,
                status,
                boundaries,
                mapOf("printedValue" to AbstractPresetBundleRaw.formatValue(ratio), "value" to ratio)
            )
        }.toList()
    }
}
