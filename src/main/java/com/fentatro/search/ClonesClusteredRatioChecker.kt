/*
 * Grades each clone assembly report in a run by the fraction of its clones that were clustered.
 * Each report found yields one QcCheckResult carrying its command, a status chosen from the
 * configured direction and boundaries, and the ratio itself.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import java.nio.file.Path

class ClonesClusteredRatioChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries
) : QcChecker {

    override fun hasReports(runReport: RunReport): Boolean =
        runReport.findReport<CloneAssemblerReport>().toList().isNotEmpty()

    override fun evaluate(runReport: RunReport, path: Path): List<QcCheckResult> {
        return runReport.findReport<CloneAssemblerReport>().map { (command, report) ->
            val ratio = report.clonesClustered.toDouble() / report.clones
            val status = when (direction) {
                // Both tests are inclusive, so a ratio exactly equal to upper counts as OK.
                QcChecker.Direction.Over ->
                    when {
                        ratio >= boundaries.upper -> QcChecker.QualityStatus.OK
                        ratio >= boundaries.middle -> QcChecker.QualityStatus.WARN
                        else -> QcChecker.QualityStatus.ALERT
                    }
                // Lower is better: middle is the OK ceiling and upper the WARN ceiling, so with
                // 0.1 and 0.3 a ratio of 0.2 gives WARN.
                QcChecker.Direction.Below ->
                    when {
                        ratio <= boundaries.middle -> QcChecker.QualityStatus.OK
                        ratio <= boundaries.upper -> QcChecker.QualityStatus.WARN
                        else -> QcChecker.QualityStatus.ALERT
                    }
            }
            QcCheckResult(
                command,
                status,
                boundaries,
                mapOf("printedValue" to AbstractPresetBundleRaw.formatValue(ratio), "value" to ratio)
            )
        }.toList()
    }
}
