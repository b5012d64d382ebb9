/*
 * Scores the share of processed reads that failed alignment with the NoHits cause and grades it as
 * OK, WARN or ALERT against the configured boundaries. Both methods find the analyze step whose
 * report class is AlignerReport and read that step's reports from the bundle footer. hasReports
 * only asks whether any exist, while evaluate turns each report into one QcCheckResult. The
 * direction decides whether high or low ratios count as good.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause
import kotlin.reflect.full.cast

class AlignerNoHitsChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries,
) : QcChecker {
    override fun hasReports(bundle: CommandReportBundle): Boolean {
        // the analyze step that produces this report type
        val step = AnalyzeCommandDescriptor.values().first { it.reportClass == AlignerReport::class }
        // Each entry is cast to AlignerReport, so an entry of another class throws
        // ClassCastException instead of being counted.
        return bundle.footer.reports[step].map { step.command to AlignerReport::class.cast(it) }.isNotEmpty()
    }

    override fun evaluate(bundle: CommandReportBundle, path: java.nio.file.Path): List<QcCheckResult> {
        // the analyze step that produces this report type
        val step = AnalyzeCommandDescriptor.values().first { it.reportClass == AlignerReport::class }
        return bundle.footer.reports[step].map { step.command to AlignerReport::class.cast(it) }.map { (runId, r) ->
            val value = r.notAlignedReasons[VDJCAlignmentFailCause.NoHits].let { it?.toDouble() ?: 0.0 } / r.totalReadsProcessed
            QcCheckResult(
                runId,
                when (direction) {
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
