/*
 * Looks up the pre-clone count for one group key, fixed at construction, in the preClonesPerGroup
 * map of the first CloneAssemblerReport's pre-clone section and returns it as text.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.CloneAssemblerReport

/**
 * Report: preclonotypes count in one group
 * @param groupKey group key
 * */
internal class PreClonesPerGroupReport(
    private val groupKey: Int?
) : (CalcContext, ReportMetrics.ReportBundle) -> String {

    override fun invoke(context: CalcContext, bundle: ReportMetrics.ReportBundle): String {
        val reports = bundle.reports.filterIsInstance<CloneAssemblerReport>()
        if (reports.isEmpty()) return ""
        // Any null along the chain, including a key absent from the map, gives an empty string.
        // The key itself may be null and is passed to the map lookup unchanged.
        return try {
            (reports.first().preCloneAssemblerReport?.preClonesPerGroup?.get(groupKey) ?: "").toString()
        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }
}
