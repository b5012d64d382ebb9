/*
 * Computes, for each clone-assembly report in a bundle, the share of processed reads that ended up
 * in clones, and grades it against two thresholds. hasReports and evaluate both find the
 * descriptor by its report class and read that descriptor's list from the bundle footer. evaluate
 * turns each report into one QcCheckResult holding the status, the boundaries and the ratio, both
 * raw and formatted.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import kotlin.reflect.cast

class CloneAssemblerReadsChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries
) :
    QcChecker {
    /**
     * Returns false only when the footer holds an empty list for the descriptor. A missing entry
     * throws NullPointerException from the non-null assertion, and first throws
     * NoSuchElementException when no descriptor has this report class.
     */
    override fun hasReports(bundle: CommandReportBundle): Boolean {
        val analyzeCommand = AnalyzeCommandDescriptor.values().first { it.reportClass == CloneAssemblerReport::class }
        val reports = bundle.footer.reports[analyzeCommand]!!
            .map { analyzeCommand.command to CloneAssemblerReport::class.cast(it) }
        return reports.isNotEmpty()
    }

    override fun evaluate(bundle: CommandReportBundle, path: java.nio.file.Path): List<QcCheckResult> {
        val analyzeCommand =
            AnalyzeCommandDescriptor.values().first { it.reportClass == CloneAssemblerReport::class }
        return bundle.footer.reports[analyzeCommand]!!
            .map { analyzeCommand.command to CloneAssemblerReport::class.cast(it) }
            .map { (command, report) ->
                // share of processed reads that ended up in clones
                val ratio = report.readsInClones.toDouble() / report.totalReadsProcessed

                val status = when (direction) {
                    QcChecker.Direction.Over -> when {
                        ratio >= boundaries.upper -> QcChecker.QualityStatus.OK
                        ratio >= boundaries.middle -> QcChecker.QualityStatus.WARN
                        else -> QcChecker.QualityStatus.ALERT
                    }

                    QcChecker.Direction.Below -> when {
                        ratio <= boundaries.middle -> QcChecker.QualityStatus.OK
                        ratio <= boundaries.upper -> QcChecker.QualityStatus.WARN
                        else -> QcChecker.QualityStatus.ALERT
                    }
                }

                QcCheckResult(
                    command = command,
                    status = status,
                    boundaries = boundaries,
                    payload = mapOf(
                        "printedValue" to AbstractPresetBundleRaw.valueFormatter.format(ratio),
                        "value" to ratio
                    )
                )
            }
    }
}
