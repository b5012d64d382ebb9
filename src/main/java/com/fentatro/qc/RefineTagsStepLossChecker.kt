/*
 * Grades each tag-refinement report by the records that left the final correction step but are
 * missing from the overall output, measured against the input count. Both methods find the
 * descriptor by its report class and read its list from the bundle footer. evaluate maps each
 * report to one QcCheckResult holding the status, the boundaries and the ratio, both raw and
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

class RefineTagsStepLossChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries
) :
    QcChecker {
    /**
     * Only an empty footer list yields false. An absent entry throws NullPointerException from the
     * non-null assertion.
     */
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
            // share of input records kept by the last correction step but absent from the output
            val ratio =
                (report.correctionReport.steps.last().outputCount - report.correctionReport.outputRecords).toDouble() /
                        report.correctionReport.inputRecords

            // Below checks middle first. With middle 0.01 and upper 0.05, the 0.02 above is WARN,
            // 0.005 would be OK and 0.06 ALERT. Over inverts the ends, so there 0.06 would be OK
            // and 0.005 ALERT.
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
