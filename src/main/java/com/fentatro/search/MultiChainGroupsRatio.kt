/*
 * Computes the share of groups holding more than two chains of the same type, taken from the first
 * AssembleCellsReport, and formats it with formatRatio. Both values are read from the grouper
 * report. A missing report or a JacksonException on either read gives null, and a null gives an
 * empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AssembleCellsReport

class MultiChainGroupsRatio() : (CalcContext, Reports.ReportBundle) -> String {
    override fun invoke(p1: CalcContext, p2: Reports.ReportBundle): String = computeMultiChainGroupsRatio(p1, p2)
    private fun computeMultiChainGroupsRatio(context: CalcContext, bundle: Reports.ReportBundle): String {
        //@formatter:off
        val nominator: Number? = bundle.reports
            .filterIsInstance<AssembleCellsReport>()
            .let { if (it.isEmpty()) null else try { it.first().grouperReport.groupsWithMoreThanTwoChainOfTheSameType.sumOf { it.count } } catch (_: JacksonException) { null } }
        // The denominator comes from the same first report as the numerator.
        val denominator: Number? = bundle.reports
            .filterIsInstance<AssembleCellsReport>()
            .let { if (it.isEmpty()) null else try { it.first().grouperReport.numberOfGroups } catch (_: JacksonException) { null } }
        //@formatter:on
        if (nominator == null || denominator == null) return ""
        // For example, counts 2 and 6 over 40 groups give 8.0 / 40 = 0.2. The denominator is cast
        // to the numerator's type, and a numerator that is neither Long nor Double throws
        // IllegalArgumentException.
        val ratio = when (nominator) {
            is Long -> (nominator.toDouble() / denominator as Long)
            is Double -> (nominator / denominator as Double)
            else -> throw IllegalArgumentException()
        }
        return AbstractPresetBundleRaw.Formats.formatRatio(ratio)
    }
}
