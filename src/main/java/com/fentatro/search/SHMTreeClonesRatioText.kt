/*
 * Formats the ratio of clones in trees to clones processed, both read from the first
 * BuildSHMTreeReport, through AbstractPresetBundleRaw.formatRatio. Each operand comes from its own
 * filter-and-read pass, which returns null for a missing report or a JacksonException, and an
 * empty string is returned when either is null.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.trees.BuildSHMTreeReport

class SHMTreeClonesRatioText : (CalcContext, ReportBundle) -> String {
    private fun extractClonesRatioText(context: CalcContext, bundle: ReportBundle): String {
        val clonesInTrees: Number? = bundle.reports
            .filterIsInstance<BuildSHMTreeReport>()
            .let { reports ->
                if (reports.isEmpty()) {
                    return@let null
                }
                try {
                    reports.first().run {
                        // return@let hands the count from inside run straight out as the result of
                        // let.
                        return@let totalClonesCountInTrees()
                    }
                } catch (e: JacksonException) {
                    return@let null
                }
            }

        val clonesProcessed: Number? = bundle.reports
            .filterIsInstance<BuildSHMTreeReport>()
            .let { reports ->
                if (reports.isEmpty()) {
                    return@let null
                }
                try {
                    return@let reports.first().totalClonesProcessed?.toLong()
                } catch (e: JacksonException) {
                    return@let null
                }
            }
        if (clonesInTrees == null || clonesProcessed == null) {
            return ""
        }
        // A Long count is widened to Double before dividing, so 1 of 4 gives 0.25 instead of
        // truncating to 0. Zero clones processed gives Infinity or NaN.
        return when (clonesInTrees) {
            is Long -> (clonesInTrees.toDouble() / (clonesProcessed as Long))
            is Double -> (clonesInTrees / (clonesProcessed as Double))
            else -> throw IllegalArgumentException()
        }.run { AbstractPresetBundleRaw.formatRatio(toDouble()) }
    }

    override fun invoke(context: CalcContext, bundle: ReportBundle): String {
        return extractClonesRatioText(context, bundle)
    }
}
