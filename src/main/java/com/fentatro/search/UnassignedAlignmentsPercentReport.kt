/*
 * Divides unassignedAlignments by inputAlignments, both from the pre-clone section of the first
 * CloneAssemblerReport, to give the fraction of input alignments left unassigned. The result is
 * formatted with AbstractPresetBundleRaw.withNonSignificantDigits.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.assembler.preclone.PreCloneAssemblerReport
import com.fentatro.valrevo.cli.CloneAssemblerReport

/** Report: percentage of alignments in [PreCloneAssemblerReport.unassignedAlignments] */
class UnassignedAlignmentsPercentReport : (CalcContext, ReportMetrics.ReportBundle) -> String {

    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val unassignedAlignments: Number? = bundle.reports.filterIsInstance<CloneAssemblerReport>().let { reports ->
            if (reports.isEmpty()) null
            else try {
                // A null pre-clone section makes this value null, which turns the whole result
                // into an empty string.
                reports.first().preCloneAssemblerReport?.unassignedAlignments
            } catch (e: JacksonException) {
                null
            }
        }

        val totalAlignments: Number? = bundle.reports.filterIsInstance<CloneAssemblerReport>().let { reports ->
            if (reports.isEmpty()) null
            else try {
                // inputAlignments is the denominator; if it is zero, double division yields
                // Infinity or NaN instead of an error.
                reports.first().preCloneAssemblerReport?.inputAlignments
            } catch (e: JacksonException) {
                null
            }
        }

        return if (unassignedAlignments != null && totalAlignments != null) {
            // Example: 40L unassigned of 800L input gives 0.05. Converting to Double before
            // dividing matters because 40L / 800L in integer arithmetic would be 0.
            val ratio: Double = when (unassignedAlignments) {
                is Long -> unassignedAlignments.toDouble() / (totalAlignments as Long).toDouble()
                is Double -> unassignedAlignments / (totalAlignments as Double)
                else -> throw IllegalArgumentException()
            }
            AbstractPresetBundleRaw.withNonSignificantDigits(ratio)
        } else {
            ""
        }
    }
}
