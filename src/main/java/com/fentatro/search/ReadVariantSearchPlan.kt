/*
 * Runs one sequence search plan per read segment under every projection the search mode allows for
 * the read's length. It then returns the projection whose segments all matched and whose total
 * score is lowest.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence

data class ReadVariantSearchPlan(
    val searchPlans: List<SequenceSearchPlan<NucleotideSequence>>,
    private val searchSettings: ReadSearchSettings,
    private val variantId: Int
) {
    val searchInfos: List<List<SearchInfo>> = searchPlans.map { sp -> sp.variantOutputs }

    /**
     * Returns null when no projection gets a match in every one of its segments.
     */
    fun findBestProjection(read: ReadInput): ReadVariantProjection? {
        return searchSettings.searchMode.getProjectionsForLength(read.length)
                .mapNotNull { projection ->
                    ReadSearchHelper.getBoundaries(read, projection)
                            .mapIndexedNotNull { i, loc -> searchPlans[i].findBest(loc.data.sequence) }
                            .let {
                                // mapIndexedNotNull drops misses, so a three-segment projection
                                // with one failed segment yields two hits and is discarded.
                                if (it.size == projection.size) ReadVariantProjection(variantId, projection, it)
                                else null
                            }
                }.maxByOrNull { -it.totalScore } // the projection with the lowest total score wins
    }

    fun createCounter(): ReadVariantCounter {
        return ReadVariantCounter(searchPlans.map { sp -> sp.variantOutputs }, variantId)
    }
}
