/*
 * Divides one correction step's output count by another step's input count and formats the result
 * with AbstractPresetBundleRaw.formatRatio. Both steps come from the first RefineTagsAndSortReport
 * and are found by separate tag names, in two identical passes over the reports. If either count
 * is missing, the result is an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class TagCorrectionRatio(private val outputTagName: String, private val inputTagName: String) : (CalcContext, CommandReports.ReportList) -> String {

    private fun tagCorrectionRatio(
        calcContext: CalcContext,
        reportList: CommandReports.ReportList,
    ): String {
        val commandReports = CommandReports.instance
        val outputNumber = reportList.reports
            .filterIsInstance<RefineTagsAndSortReport>()
            .let { correctionReports ->
                if (correctionReports.isEmpty()) {
                    // With no correction report there is no number, which forces the empty result
                    // below.
                    null
                } else {
                    try {
                        correctionReports
                            .first()
                            .correctionReport
                            .steps
                            .firstOrNull { it.tagName == outputTagName }
                            ?.outputCount
                    } catch (e: JacksonException) {
                        // Here a JacksonException becomes null, so a parse failure shows as an
                        // empty cell rather than as error text.
                        null
                    }
                }
            }

        val commandReports2 = CommandReports.instance
        val inputNumber = reportList.reports
            .filterIsInstance<RefineTagsAndSortReport>()
            .let { correctionReports ->
                if (correctionReports.isEmpty()) {
                    null
                } else {
                    try {
                        correctionReports
                            .first()
                            .correctionReport
                            .steps
                            .firstOrNull { it.tagName == inputTagName }
                            ?.inputCount
                    } catch (e: JacksonException) {
                        null
                    }
                }
            }

        return if (outputNumber != null && inputNumber != null) {
            // Both counts become doubles before dividing. For example, output 50 and input 200
            // give 0.25. An input of 0 gives Infinity, or NaN when the output is also 0, and that
            // value goes to formatRatio.
            AbstractPresetBundleRaw.formatRatio(outputNumber.toDouble() / inputNumber.toDouble())
        } else {
            ""
        }
    }

    override fun invoke(calcContext: CalcContext, reportList: CommandReports.ReportList): String {
        return tagCorrectionRatio(calcContext, reportList)
    }

}
