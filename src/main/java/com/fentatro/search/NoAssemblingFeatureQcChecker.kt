/*
 * Turns each clone assembler report in a run into one QC result, grading the share of input tag
 * groups with no assembling feature as OK, WARN or ALERT against two boundaries. The direction
 * decides how those boundaries are read. hasReports and evaluate find the same descriptor and
 * reports, so evaluate returns an empty list exactly when hasReports is false. Each result carries
 * a label naming the target region and the formatted value.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import java.nio.file.Path
import kotlin.reflect.full.cast

/**
 * Rates each clone assembler report by the share of tag groups with no assembling feature.
 */
class NoAssemblingFeatureQcChecker(
    private val direction: QcChecker.Direction,
    private val boundaries: QcCheckWithBoundaries,
) : QcChecker {
    /**
     * Applies only when the run footer holds at least one clone assembler report.
     */
    override fun hasReports(runReport: ValreVoRunReport) = AnalyzeCommandDescriptor.values()
        .first { it.reportClass == CloneAssemblerReport::class }
        .let { descriptor -> runReport.footer.reports[descriptor].map { descriptor.command to CloneAssemblerReport::class.cast(it) } }
        .isNotEmpty()

    /**
     * Picks the descriptor whose report class is CloneAssemblerReport (first throws if none
     * matches), then pairs each report stored under it in the footer with that descriptor's
     * command.
     */
    override fun evaluate(runReport: ValreVoRunReport, path: Path) = AnalyzeCommandDescriptor.values()
        .first { it.reportClass == CloneAssemblerReport::class }
        .let { descriptor -> runReport.footer.reports[descriptor].map { descriptor.command to CloneAssemblerReport::class.cast(it) } }
        .map { (cmd, report) ->
            val value = 1.0 * report.preCloneAssemblerReport.groupsWithNoAssemblingFeature / report.preCloneAssemblerReport.inputGroups
            // Multiplying by 1.0 keeps the ratio fractional, so 3 of 40 groups gives 0.075. Zero
            // input groups gives NaN or infinity, and NaN fails every comparison below, ending in
            // ALERT.
            val status = when (direction) {
                QcChecker.Direction.Over -> when {
                    // For Over, a higher value is better: with middle 0.05 and upper 0.1, 0.12 is
                    // OK, 0.07 is WARN and 0.03 is ALERT.
                    value >= boundaries.upper -> QcChecker.QualityStatus.OK
                    value >= boundaries.middle -> QcChecker.QualityStatus.WARN
                    else -> QcChecker.QualityStatus.ALERT
                }
                // Here middle bounds OK; with middle 0.05 and upper 0.1, a value of 0.07 is WARN.
                QcChecker.Direction.Below -> when {
                    value <= boundaries.middle -> QcChecker.QualityStatus.OK
                    value <= boundaries.upper -> QcChecker.QualityStatus.WARN
                    else -> QcChecker.QualityStatus.ALERT
                }
            }
            QcCheckResult(
                cmd, status,
                boundaries,
                mapOf(
                    "labelOverride" to "Tag groups that do not cover ${AbstractPresetBundleRaw.targetRegionDescription(runReport)}",
                    "printedValue" to AbstractPresetBundleRaw.formatValue(value),
                    "value" to value
                )
            )
        }
}
