/*
 * Computes how much a tag correction changed diversity by dividing the outputDiversity of the step
 * named outputTagName by the inputDiversity of the step named inputTagName. Both steps come from
 * the first RefineTagsAndSortReport's correction steps. The two lookups run independently and may
 * hit the same step or different ones. Each returns null when there is no report, no matching
 * step, a null diversity or a JacksonException.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class TagCorrectionRatioExtractor(
    private val outputTagName: String,
    private val inputTagName: String
) : (CalcContext, ReportBundle) -> String {
    private fun diversityRatio(context: CalcContext, bundle: ReportBundle): String {
        val outputDiversity: Number? = bundle.reports
            .filterIsInstance<RefineTagsAndSortReport>()
            .let { reports ->
                if (reports.isEmpty()) {
                    return@let null
                }
                try {
                    return@let reports.first().correctionReport.steps.let { steps ->
                        steps.find { it.tagName == outputTagName }?.outputDiversity
                    }
                } catch (e: JacksonException) {
                    return@let null
                }
            }
        val inputDiversity: Number? = bundle.reports
            .filterIsInstance<RefineTagsAndSortReport>()
            .let { reports ->
                if (reports.isEmpty()) {
                    return@let null
                }
                try {
                    return@let reports.first().correctionReport.steps.let { steps ->
                        steps.find { it.tagName == inputTagName }?.inputDiversity
                    }
                } catch (e: JacksonException) {
                    return@let null
                }
            }
        // Any unresolved operand yields an empty string rather than a partial ratio.
        if (outputDiversity == null || inputDiversity == null) {
            return ""
        }
        // With Long values, 300 output over 1200 input widens to 0.25 before formatRatio, and a
        // zero input gives Infinity or NaN.
        return when (outputDiversity) {
            is Long -> (outputDiversity.toDouble() / (inputDiversity as Long))
            is Double -> (outputDiversity / (inputDiversity as Double))
            else -> throw IllegalArgumentException()
        }.run { AbstractPresetBundleRaw.formatRatio(toDouble()) }
    }

    override fun invoke(context: CalcContext, bundle: ReportBundle): String {
        return diversityRatio(context, bundle)
    }
}
