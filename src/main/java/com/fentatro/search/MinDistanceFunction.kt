/*
 * Gives the smallest alignment distance from one allele search result to the clones of an entry's
 * CloneMutationGroups list; an empty list throws NoSuchElementException.
 */
package com.fentatro.search

import com.fentatro.valrevo.alleles.AlleleSearchResult
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGene

class MinDistanceFunction(
    private val searcher: AlleleSearcher,
    private val searchResult: AlleleSearchResult,
    private val type: GeneType,
    private val gene: VDJCGene
) : (Map.Entry<*, List<CloneMutationGroups>>) -> Double {

    override fun invoke(entry: Map.Entry<*, List<CloneMutationGroups>>): Double =
        entry.value
            .map { cmg -> cmg.clone }
            .minOf { clone ->
                searcher.scorer().align(
                    clone,
                    searchResult,
                    clone.getHits(type)
                        .first { hit -> AlleleSearcher.keyOf(hit.gene.data) == gene.name }
                )
                    .distance
            }
}
