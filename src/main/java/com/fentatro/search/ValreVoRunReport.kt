package com.fentatro.search

import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.google.common.collect.ListMultimap
import io.lorvivel.core.GeneFeatures

/**
 * The reports of one analysis run, read by the QC checkers: [footer] keeps the report(s) each step
 * left; [assemblingFeatures] are the features clones were assembled by.
 */
class ValreVoRunReport(val assemblingFeatures: GeneFeatures, val footer: Footer) {
    /** The step reports: [reports] gives the reports of a step, in the order they were written. */
    class Footer(val reports: ListMultimap<AnalyzeCommandDescriptor, Any>)

    /** Every report of type [T], paired with the command of the step that left it, in step order. */
    inline fun <reified T : Any> findReport(): List<Pair<String, T>> =
        AnalyzeCommandDescriptor.values().flatMap { step ->
            footer.reports[step].filterIsInstance<T>().map { step.command to it }
        }
}

/** The run report as the checkers name it. */
typealias RunReport = ValreVoRunReport
