/*
 * Divides readsPreClustered by readsInClones, both read from the first CloneAssemblerReport in the
 * bundle, and formats the quotient with formatRatio. A missing report or a JacksonException on
 * either read yields null, and either null gives an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport

class PreClusteredRatio() : (CalcContext, Reports.ReportBundle) -> String {
    override fun invoke(p1: CalcContext, p2: Reports.ReportBundle): String = computePreClusteredRatio(p1, p2)
    private fun computePreClusteredRatio(context: CalcContext, bundle: Reports.ReportBundle): String {
        //@formatter:off
        val nominator: Number? = bundle.reports
            .filterIsInstance<CloneAssemblerReport>()
            .let { if (it.isEmpty()) null else try { it.first().readsPreClustered } catch (_: JacksonException) { null } }
        val denominator: Number? = bundle.reports
            .filterIsInstance<CloneAssemblerReport>()
            .let { if (it.isEmpty()) null else try { it.first().readsInClones } catch (_: JacksonException) { null } }
        //@formatter:on
        if (nominator == null || denominator == null) return ""
        // The branch follows the numerator's runtime type, with the denominator cast to match. For
        // example, 45L and 90L give 45.0 / 90 = 0.5. Any other numerator type throws
        // IllegalArgumentException.
        val ratio = when (nominator) {
            is Long -> (nominator.toDouble() / denominator as Long)
            is Double -> (nominator / denominator as Double)
            else -> throw IllegalArgumentException()
        }
        return AbstractPresetBundleRaw.Formats.formatRatio(ratio)
    }
}
