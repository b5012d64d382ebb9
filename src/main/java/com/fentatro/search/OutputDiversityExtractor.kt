/*
 * Returns, as text, the outputDiversity of the correction step named by the constructor's tagName
 * in the first RefineTagsAndSortReport.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class OutputDiversityExtractor(private val tagName: String) : (CalcContext, ReportBundle) -> String {
    private fun extractOutputDiversity(context: CalcContext, bundle: ReportBundle): String {
        val reports = bundle.reports.filterIsInstance(RefineTagsAndSortReport::class.java)
        if (reports.isEmpty()) return ""

        return try {
            // getting only the first report by default
            val firstReport = reports.first()

            // This return leaves the function directly. If no step has a matching tagName, or its
            // outputDiversity is null, the result is an empty string, and find takes the first
            // match if names repeat.
            return firstReport.correctionReport.steps.find { it.tagName == tagName }
                ?.outputDiversity?.toString() ?: ""

        } catch (e: JacksonException) {
            "Can't parse report"
        }
    }

    override fun invoke(context: CalcContext, bundle: ReportBundle): String {
        return extractOutputDiversity(context, bundle)
    }
}
