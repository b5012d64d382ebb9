/*
 * Computes the share of processed reads that failed alignment for one fixed
 * VDJCAlignmentFailCause. It divides that cause's entry in notAlignedReasons by
 * totalReadsProcessed, both taken from the first AlignerReport in the bundle. The quotient is
 * formatted by AbstractPresetBundleRaw.withNonSignificantDigits.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause

class NotAlignedReasonPercentReport(
    private val cause: VDJCAlignmentFailCause
) : (CalcContext, ReportMetrics.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val notAligned: Number? = bundle.reports.filterIsInstance<AlignerReport>().let { reports ->
            if (reports.isEmpty()) null
            else try {
                // A cause absent from the map gives null, so the report prints an empty string
                // rather than zero.
                reports.first().notAlignedReasons[cause]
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

        return if (notAligned != null && readsTotal != null) {
            // Example: 30L reads for the cause over 1200L processed gives 0.025. The total is cast
            // to the numerator's type, so mixed Long and Double values throw ClassCastException.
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
