/*
 * Runs several variant search plans on one sequence and keeps the highest-scoring match.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Sequence
import java.util.Comparator

data class SequenceSearchPlan<S : Sequence<S>>(
    private val variantPlans: List<SearchPlan<S>>,
) {
    /**
     * Holds the lookup of each variant plan, in the same order as the plans.
     */
    val variantOutputs: List<SearchInfo> = variantPlans.map { it.lookup }

    fun findBest(s: S): SearchMatch? {
        val matchedVariants = variantPlans.mapNotNull { it.findBest(s) }
        val score: (SearchMatch) -> Double = { MatchDescriptor.Helpers.scoreOf(it) }
        // Returns null when no variant matches; on equal scores, maxWithOrNull keeps the earliest
        // variant.
        return matchedVariants.maxWithOrNull(Comparator.comparing(score))
    }
}
