/*
 * Turns the first AssembleCellsReport in a bundle into the text of its grouper's
 * groupsFormedByOneClone count. The class is a function object, so invoke only delegates to the
 * private extractor.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AssembleCellsReport

class AssembleCellsSingleCloneGroups  : (CalcContext, ReportBundle) -> String {
    private fun extractSingleCloneGroups(context: CalcContext, bundle: ReportBundle): String {
        val reports = bundle
            .reports
            .filterIsInstance(AssembleCellsReport::class.java)

        return reports.run {
            // With no AssembleCellsReport the result is an empty string rather than an error.
            if (isEmpty()) return@run ""
            // A JacksonException while reading the grouper report becomes the fixed message
            // instead of propagating.
            return@run try {
                reports.first()
                    .run {
                        return@run grouperReport.groupsFormedByOneClone.toString()
                    }
            } catch (e: JacksonException) {
                "Can't parse report"
            }
        }
    }

    override fun invoke(context: CalcContext, bundle: ReportBundle): String {
        return extractSingleCloneGroups(context, bundle)
    }
}
