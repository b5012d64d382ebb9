/*
 * Shows how many reads the first AlignerReport in a report list left unaligned for the failure
 * cause given at construction, so each instance serves one cause column.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause
import com.fentatro.search.ReportsHolder.ReportList

class AlignmentFailCauseColumn(private val cause: VDJCAlignmentFailCause) : (CalcContext, ReportList) -> String {
    override fun invoke(p1: CalcContext, p2: ReportList): String {
        val reports = with(ReportsHolder) {
            p2.all<AlignerReport>()
        }

        if (reports.isEmpty())
            return ""

        return try {
            // A cause absent from notAlignedReasons gives an empty string rather than zero.
            reports.first().notAlignedReasons[cause]?.toString() ?: ""
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }

}
