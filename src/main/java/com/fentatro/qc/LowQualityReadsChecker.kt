/*
 * Grades each clone assembly report in an analysis footer by the fraction of all processed reads
 * that were dropped for low quality, giving OK, WARN or ALERT against the configured middle and
 * upper boundaries. Both hasReports and evaluate take their reports from cloneAssemblerReports, so
 * they see the same list. evaluate returns one result per report, in the order the footer yields
 * them.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import kotlin.reflect.cast

class LowQualityReadsChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries
) : QcChecker {
    // Pairs every clone assembly report of the footer with the name of its command
    private fun cloneAssemblerReports(analysisReport: AnalysisReport): List<Pair<String, CloneAssemblerReport>> {
        // The descriptor search runs on every call, so calling hasReports and then evaluate scans
        // the descriptors twice.
        val commandDescriptor = AnalyzeCommandDescriptor.values()
            .first { it.reportClass == CloneAssemblerReport::class }
        return analysisReport.footer
            .reports[commandDescriptor]
            .map { commandDescriptor.command to CloneAssemblerReport::class.cast(it) }
    }

    override fun hasReports(analysisReport: AnalysisReport) = cloneAssemblerReports(analysisReport)
        .isNotEmpty()

    override fun evaluate(analysisReport: AnalysisReport, path: java.nio.file.Path): List<QcCheckResult> = cloneAssemblerReports(analysisReport)
        .map { (command, report) ->
            val value = report.readsDroppedLowQuality.toDouble() / report.totalReadsProcessed
            val status = when (direction) {
                QcChecker.Direction.Over -> when {
                    // Under Over, a value of 0.05 with middle 0.05 and upper 0.1 is WARN, the
                    // reverse of the OK it gets under Below.
                    value >= boundaries.upper -> QcChecker.QualityStatus.OK
                    value >= boundaries.middle -> QcChecker.QualityStatus.WARN
                    else -> QcChecker.QualityStatus.ALERT
                }
                // Lower is better: with middle 0.05 and upper 0.1, 0.05 is OK, 0.08 is WARN and
                // 0.12 is ALERT.
                QcChecker.Direction.Below -> when {
                    value <= boundaries.middle -> QcChecker.QualityStatus.OK
                    value <= boundaries.upper -> QcChecker.QualityStatus.WARN
                    else -> QcChecker.QualityStatus.ALERT
                }
            }
            // The result keeps both the formatted value for display and the raw double.
            QcCheckResult(
                command,
                status,
                boundaries,
                mapOf(
                    "printedValue" to AbstractPresetBundleRaw.formatValue(value),
                    "value" to value
                )
            )
        }
}
