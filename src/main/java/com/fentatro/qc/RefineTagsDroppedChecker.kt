/*
 * Grades each tag-refinement report by the share of input records that the correction did not pass
 * on to its output. The descriptor is found by its report class, and its footer list is read with
 * a non-null assertion. hasReports uses that list only to test whether it is empty. evaluate maps
 * each report to one QcCheckResult holding the status, the boundaries and the ratio, both raw and
 * formatted.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.RefineTagsAndSortReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import kotlin.reflect.cast

class RefineTagsDroppedChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries
) :
    QcChecker {
    override fun hasReports(bundle: CommandReportBundle): Boolean {
        val analyzeCommand = AnalyzeCommandDescriptor.values().first { it.reportClass == RefineTagsAndSortReport::class }
        val reports = bundle.footer.reports[analyzeCommand]!!
            .map { analyzeCommand.command to RefineTagsAndSortReport::class.cast(it) }
        return reports.isNotEmpty()
    }

    override fun evaluate(bundle: CommandReportBundle, path: java.nio.file.Path): List<QcCheckResult> {
        val analyzeCommand =
            AnalyzeCommandDescriptor.values().first { it.reportClass == RefineTagsAndSortReport::class }
        val reports = bundle.footer.reports[analyzeCommand]!!
            .map { analyzeCommand.command to RefineTagsAndSortReport::class.cast(it) }
        return reports.map { (command, report) ->
            // share of input records dropped by the correction
            val ratio =
                (report.correctionReport.inputRecords - report.correctionReport.outputRecords).toDouble() /
                        report.correctionReport.inputRecords

            // Over treats a high ratio as good: upper is checked first, so a ratio at or above
            // upper is OK, one from middle up to upper is WARN, and one below middle is ALERT.
            // Below reverses this and checks middle first. With middle 0.05 and upper 0.1, a ratio
            // of 0.05 is OK, 0.08 is WARN and 0.2 is ALERT.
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
