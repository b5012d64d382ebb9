/*
 * Returns, as text, the output count of the correction step whose tag name equals the one given at
 * construction. The step is taken from the first RefineTagsAndSortReport in the report list.
 * invoke forwards to the private method, which does not read the context.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class TagCorrectionOutputCount(private val tagName: String) : (CalcContext, CommandReports.ReportList) -> String {

    private fun outputCountForTag(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList,
    ): String {
        val commandReports = CommandReports.instance
        return reportList.reports
            .filterIsInstance<RefineTagsAndSortReport>()
            .let { correctionReports ->
                if (correctionReports.isEmpty()) {
                    ""
                } else {
                    try {
                        // Only the first step with a matching tag name is read. A missing step or
                        // a null count gives an empty string, and a JacksonException raised while
                        // reading gives the fixed error text.
                        correctionReports
                            .first()
                            .correctionReport
                            .steps
                            .firstOrNull { it.tagName == tagName }
                            ?.outputCount
                            ?.toString() ?: ""
                    } catch (e: JacksonException) {
                        "Can't parse report"
                    }
                }
            }
    }

    override fun invoke(calcContext: CalcContext, reportList: CommandReports.ReportList): String {
        return outputCountForTag(calcContext, reportList)
    }

}
