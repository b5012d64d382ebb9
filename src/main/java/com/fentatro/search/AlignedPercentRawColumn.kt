/*
 * Produces the same value as the aligned percentage column: aligned reads divided by
 * totalReadsProcessed of the first AlignerReport, passed through formatPercent, or an empty string
 * when either input is unavailable.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.search.ReportsHolder.ReportList

class AlignedPercentRawColumn: (CalcContext, ReportList) -> String {
    override fun invoke(p1: CalcContext, p2: ReportList): String {
        val reports = with(ReportsHolder) {
            p2.all<AlignerReport>()
        }
        // Null stands for "no value", whether there is no AlignerReport or the JacksonException
        // from reading the field was caught.
        val count = if (reports.isEmpty()) {
            null
        } else {
            try {
                reports.first().aligned
            } catch (e: JacksonException) {
                null
            }
        }

        val total = if (reports.isEmpty()) {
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
            AbstractPresetBundleRaw.formatPercent(count.toDouble() / total)
        }
    }

}
