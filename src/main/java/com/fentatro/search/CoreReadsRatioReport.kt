/*
 * Computes the fraction of reads before clustering that ended up in core sequences, using the
 * first CloneAssemblerReport in the bundle. The result is returned as a string from
 * AbstractPresetBundleRaw.withNonSignificantDigits. Each operand is read separately, so a missing
 * report, or a JacksonException for either value, yields an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.CloneAssemblerReport

/**
 * Report: ratio between total reads count clustered and
 * only reads that have been included in core sequences
 * */
class CoreReadsRatioReport : (CalcContext, ReportMetrics.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        // Both values come from the first matching report in the bundle, and any later
        // CloneAssemblerReport entries are ignored.
        val coreReads: Number? = bundle.reports.filterIsInstance<CloneAssemblerReport>().let { reports ->
            if (reports.isEmpty()) null
            else try {
                reports.first().coreReads
            } catch (e: JacksonException) {
                null
            }
        }
        val readsTotal: Number? = bundle.reports.filterIsInstance<CloneAssemblerReport>().let { reports ->
            if (reports.isEmpty()) null
            else try {
                reports.first().readsInClonesBeforeClustering
            } catch (e: JacksonException) {
                null
            }
        }

        return if (coreReads != null && readsTotal != null) {
            // Example: coreReads 750L over readsInClonesBeforeClustering 1000L gives 0.75.
            // Converting to Double before dividing avoids integer division, which would give 0.
            // readsTotal is cast to the numerator's type, so mixing Long and Double throws
            // ClassCastException.
            val ratio: Double = when (coreReads) {
                is Long -> coreReads.toDouble() / (readsTotal as Long).toDouble()
                is Double -> coreReads / (readsTotal as Double)
                else -> throw IllegalArgumentException()
            }
            AbstractPresetBundleRaw.withNonSignificantDigits(ratio)
        } else {
            ""
        }
    }
}
