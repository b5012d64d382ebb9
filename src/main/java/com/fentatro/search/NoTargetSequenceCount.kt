/*
 * Returns the first CloneAssemblerReport's no-target-sequence drop count as text. Gives an empty
 * string when no such report exists, and "Can't parse report" if reading it throws a
 * JacksonException.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.CloneAssemblerReport

class NoTargetSequenceCount : (CalcContext, CommandReports.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: CommandReports.ReportBundle): String {
        return bundle.reports.filterIsInstance<CloneAssemblerReport>().firstOrNull()
                ?.let {
                    try {
                        it.readsDroppedNoTargetSequence.toString()
                    } catch (e: JacksonException) {
                        "Can't parse report"
                    }
                } ?: ""
    }
}
