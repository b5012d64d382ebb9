/*
 * Computes the share of processed reads that the first AlignerReport in a report list left
 * unaligned for one construction-time failure cause, formatted with formatPercent. Both values are
 * held as Number and become null on an empty list, a missing cause entry or a caught
 * JacksonException; any null gives an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause
import com.fentatro.search.ReportsHolder.ReportList

class NotAlignedReasonPercentColumn(private val cause: VDJCAlignmentFailCause) : (CalcContext, ReportList) -> String {
    override fun invoke(p1: CalcContext, p2: ReportList): String {
        val reports = with(ReportsHolder) {
            p2.all<AlignerReport>()
        }

        val count: Number? = if (reports.isEmpty()) {
            null
        } else {
            try {
                reports.first().notAlignedReasons[cause]
            } catch (e: JacksonException) {
                null
            }
        }

        val total: Number? = if (reports.isEmpty()) {
            null
        } else {
            try {
                reports.first().totalReadsProcessed
            } catch (e: JacksonException) {
                null
            }
        }

        return if (count == null || total == null) {
            ""
        } else {
            // Division is done in Double for a Long or a Double count, while any other Number type
            // throws IllegalArgumentException; for example, 50 of 200 gives 0.25.
            val percent = when (count) {
                is Long -> count.toDouble() / total as Long
                is Double -> count / total as Double
                else -> throw IllegalArgumentException()
            }

            AbstractPresetBundleRaw.formatPercent(percent)
        }
    }

}
