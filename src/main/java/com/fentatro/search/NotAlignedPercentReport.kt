/*
 * Computes the fraction of processed reads that were not aligned, taking notAligned and
 * totalReadsProcessed from the first AlignerReport in the bundle. The result is the raw quotient,
 * with no scaling by 100 in this method, formatted by
 * AbstractPresetBundleRaw.withNonSignificantDigits.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport

class NotAlignedPercentReport : (CalcContext, ReportMetrics.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val notAligned: Number? = bundle.reports.filterIsInstance<AlignerReport>().let { reports ->
            if (reports.isEmpty()) null
            else try {
                reports.first().notAligned
            } catch (e: JacksonException) {
                null
            }
        }
        val readsTotal: Number? = bundle.reports.filterIsInstance<AlignerReport>().let { reports ->
            if (reports.isEmpty()) null
            else try {
                reports.first().totalReadsProcessed
            } catch (e: JacksonException) {
                null
            }
        }

        // An empty string results when the bundle has no AlignerReport or when either read throws
        // a JacksonException.
        return if (notAligned != null && readsTotal != null) {
            // Example: 25L not aligned over 200L processed gives 0.125. A Double numerator needs a
            // Double total, and any other Number type throws IllegalArgumentException.
            val ratio: Double = when (notAligned) {
                is Long -> notAligned.toDouble() / (readsTotal as Long).toDouble()
                is Double -> notAligned / (readsTotal as Double)
                else -> throw IllegalArgumentException()
            }
            AbstractPresetBundleRaw.withNonSignificantDigits(ratio)
        } else {
            ""
        }
    }
}
