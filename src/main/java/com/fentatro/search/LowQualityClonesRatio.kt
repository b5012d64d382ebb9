/*
 * Divides the first CloneAssemblerReport's count of clones dropped as low quality by its total
 * processed reads, then formats the result with formatRatio. A missing report, or a
 * JacksonException on either field, becomes null, and the method then returns an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport

class LowQualityClonesRatio : (CalcContext, CommandReports.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: CommandReports.ReportBundle): String {
        val dropReads: Number? = bundle.reports
                .filterIsInstance<CloneAssemblerReport>()
                .firstOrNull()
                ?.let {
                    try {
                        it.clonesDroppedAsLowQuality
                    } catch (e: JacksonException) {
                        null
                    }
                }

        val all: Number? = bundle.reports
                .filterIsInstance<CloneAssemblerReport>()
                .firstOrNull()
                ?.let {
                    try {
                        it.totalReadsProcessed
                    } catch (e: JacksonException) {
                        null
                    }
                }


        // The numerator's runtime type picks the branch, and the denominator is cast to that same
        // type; 50L clones over 2000L reads gives 0.025.
        val cl = if (dropReads != null && all != null) {
            when (dropReads) {
                is Long -> (dropReads.toDouble() / all as Long).toDouble()
                is Double -> (dropReads.toDouble() / all as Double).toDouble()
                else -> throw IllegalArgumentException()
            }
        } else return ""

        return AbstractPresetBundleRaw.Companion.formatRatio(cl)
    }
}
