/*
 * Returns, as text, how many reads the first AlignerReport in the bundle counts under the fail
 * cause given at construction; each instance serves one cause.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause

class NotAlignedReasonCountReport(
    private val cause: VDJCAlignmentFailCause
) : (CalcContext, ReportMetrics.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val reports = bundle.reports.filterIsInstance<AlignerReport>()
        if (reports.isEmpty()) return ""
        // A cause with no entry in notAlignedReasons yields an empty string, the same as a bundle
        // without an AlignerReport; only a JacksonException yields "Can't parse report".
        return try {
            (reports.first().notAlignedReasons[cause] ?: "").toString()
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }
}
