/*
 * Reports, as text, the total chain-usage count recorded for the configured Chains in the first
 * AlignerReport of a report list.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.search.ReportsHolder.ReportList

import io.lorvivel.core.Chains

class ChainUsageColumn(private val chains: Chains) : (CalcContext, ReportList) -> String {
    override fun invoke(p1: CalcContext, p2: ReportList): String {
        val reports = with(ReportsHolder) {
            p2.all<AlignerReport>()
        }

        if (reports.isEmpty())
            return ""

        // Chains missing from the usage map give an empty string, as an empty list does; a
        // JacksonException while reading gives a fixed message.
        return try {
            (reports.first().chainUsage.chains[chains])?.total?.toString() ?: ""
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }

}
