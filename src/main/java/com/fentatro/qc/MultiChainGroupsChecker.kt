/*
 * Rates each clone-grouping report in a bundle by the summed counts of its
 * groupsWithMoreThanTwoChainOfTheSameType entries divided by its numberOfGroups, grading that
 * ratio OK, WARN or ALERT against two thresholds. isApplicable tells the caller whether any such
 * report exists, and check then returns one result per report.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneGroupingReport
import com.fentatro.valrevo.qc.checks.QcCheckResult
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker
import com.fentatro.valrevo.qc.checks.QcChecker.Direction
import com.fentatro.valrevo.qc.checks.QcChecker.Direction.HigherBetter
import com.fentatro.valrevo.qc.checks.QcChecker.Direction.LowerBetter
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.ALERT
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.OK
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.WARN

class MultiChainGroupsChecker(
    private val direction: Direction,
    private val boundaries: QcCheckWithBoundaries,
) : QcChecker {
    override fun isApplicable(bundle: CommandReportBundle): Boolean {
        return bundle.findReports<CloneGroupingReport>().isNotEmpty()
    }

    override fun check(bundle: CommandReportBundle): List<QcCheckResult> {
        return bundle.findReports<CloneGroupingReport>().map { (cmd, report) ->
            val groupsWithMoreThanTwoChainOfTheSameType = report.grouperReport.groupsWithMoreThanTwoChainOfTheSameType
            // The sum is taken as Long so that a large total does not wrap around as an Int sum
            // would. An empty list sums to 0, which gives a value of 0.
            val l = groupsWithMoreThanTwoChainOfTheSameType.sumOf { it.count.toLong() }
            // For example, entries with counts 3 and 2 over 50 groups give 5/50 = 0.1. Zero groups
            // gives NaN or Infinity, and under LowerBetter both of these grade as ALERT.
            val value = (l.toDouble() / report.grouperReport.numberOfGroups)
            QcCheckResult(
                cmd,
                when (direction) {
                    // Both bounds are inclusive, so with upper 0.8 a value of exactly 0.8 is
                    // graded OK.
                    HigherBetter -> when {
                        value >= boundaries.upper -> OK
                        value >= boundaries.middle -> WARN
                        else -> ALERT
                    }
                    LowerBetter -> when {
                        value <= boundaries.middle -> OK
                        value <= boundaries.upper -> WARN
                        else -> ALERT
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
