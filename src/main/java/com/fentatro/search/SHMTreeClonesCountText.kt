/*
 * Produces totalClonesCountInTrees of the first BuildSHMTreeReport as a string, with invoke
 * delegating to the private method.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.trees.BuildSHMTreeReport

class SHMTreeClonesCountText : (CalcContext, ReportBundle) -> String {
    private fun extractClonesCountText(context: CalcContext, bundle: ReportBundle): String {
        val reports = bundle.reports.filterIsInstance(BuildSHMTreeReport::class.java)
        return reports.run {
            if (isEmpty()) return@run ""

            // Empty report lists have already returned an empty string here. A JacksonException
            // while computing the count turns into a fixed message.
            return@run try {
                reports.first()
                    .run { totalClonesCountInTrees() }
                    .toString()
            } catch (e: JacksonException) {
                "Can't parse report"
            }
        }
    }

    override fun invoke(context: CalcContext, bundle: ReportBundle): String {
        return extractClonesCountText(context, bundle)
    }
}
