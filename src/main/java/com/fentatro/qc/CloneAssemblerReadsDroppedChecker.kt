/*
 * Rates each clone-assembler report in a bundle by the share of processed reads dropped for
 * lacking a target sequence, grading it against two thresholds in the configured direction.
 * hasReports tells the caller whether any such report exists. evaluate then returns one result per
 * report, with a label naming the bundle's target region plus the formatted and raw ratio.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import com.fentatro.valrevo.qc.checks.QcChecker.Direction
import com.fentatro.valrevo.qc.checks.QcChecker.Direction.Over as HigherBetter
import com.fentatro.valrevo.qc.checks.QcChecker.Direction.Below as LowerBetter
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.ALERT
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.OK
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.WARN

class CloneAssemblerReadsDroppedChecker(
    private val direction: Direction,
    private val boundaries: QcCheckWithBoundaries,
) : QcChecker {
    override fun hasReports(bundle: CommandReportBundle): Boolean {
        return bundle.findReports<CloneAssemblerReport>().isNotEmpty()
    }

    override fun evaluate(bundle: CommandReportBundle, path: java.nio.file.Path): List<QcCheckResult> {
        // For example, 50 dropped reads out of 1000 processed gives 0.05. Zero processed reads
        // gives NaN or Infinity rather than throwing an exception.
        return bundle.findReports<CloneAssemblerReport>().map { (cmd, report) ->
            val value = (report.readsDroppedNoTargetSequence.toDouble() / report.totalReadsProcessed)
            QcCheckResult(
                cmd,
                when (direction) {
                    // HigherBetter and LowerBetter are import aliases for Direction.Over and
                    // Direction.Below.
                    HigherBetter -> when {
                        value >= boundaries.upper -> OK
                        value >= boundaries.middle -> WARN
                        else -> ALERT
                    }
                    // With middle 0.05 and upper 0.1, exactly 0.05 is still OK because the bound
                    // is inclusive, 0.07 is WARN, and 0.12 is ALERT.
                    LowerBetter -> when {
                        value <= boundaries.middle -> OK
                        value <= boundaries.upper -> WARN
                        else -> ALERT
                    }
                },
                boundaries,
                mapOf(
                    "labelOverride" to "Alignments that do not cover ${AbstractPresetBundleRaw.targetRegionDescription(bundle)}",
                    "printedValue" to AbstractPresetBundleRaw.formatValue(value),
                    "value" to value
                )
            )
        }
    }
}
