/*
 * Builds one ReadVariantSearchPlan per pattern set that SearchPlan.Builder derives from the search
 * string, and answers read-level queries by asking every variant plan; tag lookups are delegated
 * to ReadSearchHelper.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import java.util.Comparator

data class ReadSearchPlan(val plans: List<ReadVariantSearchPlan>) {
    fun getTagHits(tagName: String): ReadTagShortcut =
        ReadSearchHelper.buildHitsForTag(plans.map { it.searchInfos }, tagName)

    /**
     * The comparator negates totalScore, so greatestNonNull receives an ordering in which a lower
     * summed budget ranks higher.
     */
    fun findBestHit(reads: ReadSequences): ReadVariantProjection? =
        AbstractPresetBundleRaw.Helpers.greatestNonNull(
            plans.map { it.findBestProjection(reads) },
            Comparator.comparing<ReadVariantProjection, Double> { -it.totalScore }
        )

    /**
     * One counter per variant plan, in plan order.
     */
    fun toScheme(): EventDispatcher = EventDispatcher(plans.map { it.createCounter() })

    companion object Factory {
        // Each variant plan gets its position in the builder's output as its third argument.
        fun create(s: String, settings: ReadSearchSettings): ReadSearchPlan =
            ReadSearchPlan(
                SearchPlan.Builder.buildNucleotide(s, settings.searchSettings)
                    .mapIndexed { plan, patterns ->
                        ReadVariantSearchPlan(patterns, settings, plan)
                    }
            )
    }
}
