/*
 * Grades the share of clone groups reported as invalid, taken from the CloneGroupingReport of its
 * analyze step. Both methods fetch and cast reports the same way. evaluate emits one QcCheckResult
 * per report, and the first field of each result is the step's command.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneGroupingReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import kotlin.reflect.full.cast

class CloneGroupingInvalidChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries,
) : QcChecker {
    override fun hasReports(bundle: CommandReportBundle): Boolean {
        // the analyze step that produces this report type
        val step = AnalyzeCommandDescriptor.values().first { it.reportClass == CloneGroupingReport::class }
        return bundle.footer.reports[step].map { step.command to CloneGroupingReport::class.cast(it) }.isNotEmpty()
    }

    override fun evaluate(bundle: CommandReportBundle, path: java.nio.file.Path): List<QcCheckResult> {
        // the analyze step that produces this report type
        val step = AnalyzeCommandDescriptor.values().first { it.reportClass == CloneGroupingReport::class }
        return bundle.footer.reports[step].map { step.command to CloneGroupingReport::class.cast(it) }.map { (runId, r) ->
            val numberInvalid = r.grouperReport.invalidGroups.sumOf { it.count }
            // For example, invalid counts of 2 and 3 over 50 groups give 0.1. Zero groups gives
            // NaN when nothing is invalid and Infinity otherwise.
            val value = numberInvalid.toDouble() / r.grouperReport.numberOfGroups
            QcCheckResult(
                runId,
                when (direction) {
                    QcChecker.Direction.Over -> {
                        if (value >= boundaries.upper) QcChecker.QualityStatus.OK
                        else if (value >= boundaries.middle) QcChecker.QualityStatus.WARN
                        else QcChecker.QualityStatus.ALERT
                    }
                    QcChecker.Direction.Below -> {
                        // With Below, smaller values are better and the comparisons are inclusive.
                        // With middle 0.1 and upper 0.2, exactly 0.1 is OK, 0.2 is WARN, and
                        // anything above is ALERT, as is NaN.
                        if (value <= boundaries.middle) QcChecker.QualityStatus.OK
                        else if (value <= boundaries.upper) QcChecker.QualityStatus.WARN
                        else QcChecker.QualityStatus.ALERT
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
