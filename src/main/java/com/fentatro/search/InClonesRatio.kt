/*
 * Divides readsPreClustered by readsInClones, both taken from the first CloneAssemblerReport in
 * the bundle, and formats the result with formatRatio. A missing report or a JacksonException on
 * either read makes that value null. Either null gives an empty string, not a parse-error message.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport

class InClonesRatio() : (CalcContext, Reports.ReportBundle) -> String {
    override fun invoke(p1: CalcContext, p2: Reports.ReportBundle): String = computeInClonesRatio(p1, p2)
    private fun computeInClonesRatio(context: CalcContext, bundle: Reports.ReportBundle): String {
        //@formatter:off
        val nominator: Number? = bundle.reports
            .filterIsInstance<CloneAssemblerReport>()
            .let { if (it.isEmpty()) null else try { it.first().readsPreClustered } catch (_: JacksonException) { null } }
        // The bundle is filtered again here, so both values always come from the same first
        // report.
        val denominator: Number? = bundle.reports
            .filterIsInstance<CloneAssemblerReport>()
            .let { if (it.isEmpty()) null else try { it.first().readsInClones } catch (_: JacksonException) { null } }
        //@formatter:on
        if (nominator == null || denominator == null) return ""
        // The branch follows the numerator's runtime type, and the denominator is cast to that
        // same type. For example, 30L and 120L give 30.0 / 120 = 0.25. Any other numerator type
        // throws IllegalArgumentException.
        val ratio = when (nominator) {
            is Long -> (nominator.toDouble() / denominator as Long)
            is Double -> (nominator / denominator as Double)
            else -> throw IllegalArgumentException()
        }
        return AbstractPresetBundleRaw.Formats.formatRatio(ratio)
    }
}
