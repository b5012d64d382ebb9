/*
 * Reports the total number of clones placed in trees, read from the first BuildSHMTreeReport in
 * the bundle, as text. invoke only delegates to the private extractor.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.trees.BuildSHMTreeReport

class SHMTreeClonesCountExtractor : (CalcContext, ReportBundle) -> String {
    private fun extractClonesCount(context: CalcContext, bundle: ReportBundle): String {
        val reports = bundle.reports.filterIsInstance(BuildSHMTreeReport::class.java)
        return reports.run {
            // An absent report gives an empty string, and a JacksonException gives a fixed
            // message.
            if (isEmpty()) {
                return@run ""
            }
            return@run try {
                reports.first().totalClonesCountInTrees().toString()
            } catch (e: JacksonException) {
                "Can't parse report"
            }
        }
    }

    override fun invoke(context: CalcContext, bundle: ReportBundle): String {
        return extractClonesCount(context, bundle)
    }
}
