/*
 * Grades the fraction of assembled clones that post-filtering removed, using the
 * CloneAssemblerReport from the matching analyze step. It looks up the step, casts each footer
 * report, then builds one QcCheckResult per report carrying the status, the boundaries and both
 * the raw and formatted values.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import kotlin.reflect.full.cast

class CloneAssemblerFilteredChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries,
) : QcChecker {
    override fun hasReports(bundle: CommandReportBundle): Boolean {
        // the analyze step that produces this report type
        val step = AnalyzeCommandDescriptor.values().first { it.reportClass == CloneAssemblerReport::class }
        return bundle.footer.reports[step].map { step.command to CloneAssemblerReport::class.cast(it) }.isNotEmpty()
    }

    override fun evaluate(bundle: CommandReportBundle, path: java.nio.file.Path): List<QcCheckResult> {
        // the analyze step that produces this report type
        val step = AnalyzeCommandDescriptor.values().first { it.reportClass == CloneAssemblerReport::class }
        return bundle.footer.reports[step].map { step.command to CloneAssemblerReport::class.cast(it) }.map { (runId, r) ->
            val value = r.clonesFilteredInPostFiltering.toDouble() / (r.clones + r.clonesFilteredInPostFiltering)
            QcCheckResult(
                runId,
                when (direction) {
                    // With Over, larger values are better. With middle 0.1 and upper 0.2, a value
                    // of 0.25 is OK, 0.15 is WARN and 0.05 is ALERT. A NaN fails every comparison
                    // and lands on ALERT.
                    QcChecker.Direction.Over -> {
                        if (value >= boundaries.upper) QcChecker.QualityStatus.OK
                        else if (value >= boundaries.middle) QcChecker.QualityStatus.WARN
                        else QcChecker.QualityStatus.ALERT
                    }
                    QcChecker.Direction.Below -> {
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
