/*
 * Divides the first CloneAssemblerReport's too-short-clonal-sequence drop count by its total
 * processed reads and formats the quotient with formatRatio. Both reads turn a JacksonException
 * into null. So a missing report or unreadable field returns an empty string instead of error
 * text.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport

class TooShortClonalSequenceRatio : (CalcContext, CommandReports.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: CommandReports.ReportBundle): String {
        val dropReads: Number? = bundle.reports
                .filterIsInstance<CloneAssemblerReport>()
                .firstOrNull()
                ?.let {
                    try {
                        it.readsDroppedTooShortClonalSequence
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
        // type; 40L dropped over 800L processed gives 0.05.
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
