/*
 * Grades each clone assembly report in an analysis footer by the share of reads clustered away out
 * of the reads in clones before clustering, giving OK, WARN or ALERT against the middle and upper
 * boundaries. Both hasReports and evaluate draw their reports from cloneAssemblerReports, so a
 * caller can check applicability first and then evaluate the same list. Direction decides whether
 * high or low values are good. Each result carries the command name, status, boundaries and the
 * value, both formatted and raw.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import kotlin.reflect.cast

class ClusteredReadsChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries
) : QcChecker {
    // Pairs every clone assembly report of the footer with the name of its command
    private fun cloneAssemblerReports(analysisReport: AnalysisReport): List<Pair<String, CloneAssemblerReport>> {
        // Throws NoSuchElementException if no descriptor has CloneAssemblerReport as its report
        // class. If several do, the first one is used.
        val commandDescriptor = AnalyzeCommandDescriptor.values()
            .first { it.reportClass == CloneAssemblerReport::class }
        // The footer's entry for that descriptor supplies the reports, and each one is cast to
        // CloneAssemblerReport; KClass.cast throws ClassCastException for an entry of any other
        // type.
        return analysisReport.footer
            .reports[commandDescriptor]
            .map { commandDescriptor.command to CloneAssemblerReport::class.cast(it) }
    }

    override fun hasReports(analysisReport: AnalysisReport) = cloneAssemblerReports(analysisReport)
        .isNotEmpty()

    override fun evaluate(analysisReport: AnalysisReport, path: java.nio.file.Path): List<QcCheckResult> = cloneAssemblerReports(analysisReport)
        .map { (command, report) ->
            val value = report.readsClustered.toDouble() / report.readsInClonesBeforeClustering
            val status = when (direction) {
                QcChecker.Direction.Over -> when {
                    value >= boundaries.upper -> QcChecker.QualityStatus.OK
                    value >= boundaries.middle -> QcChecker.QualityStatus.WARN
                    else -> QcChecker.QualityStatus.ALERT
                }
                // Bounds are inclusive: with middle 0.1 and upper 0.2, 0.1 is OK, 0.2 is WARN and
                // 0.25 is ALERT.
                QcChecker.Direction.Below -> when {
                    value <= boundaries.middle -> QcChecker.QualityStatus.OK
                    value <= boundaries.upper -> QcChecker.QualityStatus.WARN
                    else -> QcChecker.QualityStatus.ALERT
                }
            }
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
