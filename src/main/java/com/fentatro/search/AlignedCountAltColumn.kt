/*
 * Renders the aligned count of the first AlignerReport in a report list as text; no such report
 * gives an empty string, and a JacksonException while reading the field gives "Can't parse
 * report".
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.search.ReportsHolder.ReportList

class AlignedCountAltColumn: (CalcContext, ReportList) -> String {
    override fun invoke(p1: CalcContext, p2: ReportList): String {
        val reports = with(ReportsHolder) {
            p2.all<AlignerReport>()
        }

        if (reports.isEmpty())
            return ""

        return try {
            reports.first().aligned.toString()
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }

}
