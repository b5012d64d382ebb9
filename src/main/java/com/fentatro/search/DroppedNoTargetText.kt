/*
 * Returns the readsDroppedNoTargetSequence value of the first CloneAssemblerReport in the bundle
 * as text. It gives an empty string when the bundle holds none, and "Can't parse report" when
 * reading it throws a JacksonException.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.CloneAssemblerReport

class DroppedNoTargetText() : (CalcContext, Reports.ReportBundle) -> String {
    override fun invoke(p1: CalcContext, p2: Reports.ReportBundle): String = droppedNoTargetText(p1, p2)
    private fun droppedNoTargetText(context: CalcContext, bundle: Reports.ReportBundle): String {
        return bundle.reports
            .filterIsInstance<CloneAssemblerReport>()
            .let if1@ { cloneAssemblerReports ->
                if (cloneAssemblerReports.isEmpty()) return@if1 ""
                return@if1 try {
                    // Only the first matching report is read; any later ones are ignored.
                    cloneAssemblerReports.first().readsDroppedNoTargetSequence.toString()
                } catch (_: JacksonException) {
                    return@if1 "Can't parse report"
                }
            }
    }
}
