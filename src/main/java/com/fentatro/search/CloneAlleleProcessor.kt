/*
 * Adds names from each clone into three caller-owned sets, which keep growing over all clones
 * processed. For each type in GeneType.VJ_REFERENCE it records every hit gene name, the gene names
 * tied at the top hit score, and the allele names tied at the top allele score.
 */
package com.fentatro.search

import cc.redberry.pipe.VoidProcessor
import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.valrevo.basictypes.Clone
import io.lorvivel.core.GeneType

class CloneAlleleProcessor(
    private val geneNames: MutableSet<Any>,
    private val bestGeneNames: MutableSet<Any>,
    private val allelesByGene: Map<Any, List<AlleleSearchResult>>,
    private val searcher: AlleleSearcher,
    private val usedAlleleNames: MutableSet<Any>
) : VoidProcessor<Clone> {

    override fun process(clone: Clone) {
        // If a clone has no hits of a type, or none of its hits has an entry in allelesByGene, a
        // maxBy call gets an empty map and throws NoSuchElementException.
        for (type in GeneType.VJ_REFERENCE) {
            // Collecting gene names
            geneNames.addAll(clone.getHits(type).map { it.gene.name })

            // Collecting best genes, there could be multiple of them
            bestGeneNames.addAll(clone.getHits(type)
                .groupBy { it.score }
                .maxBy { it.key }
                .value
                .map { it.gene.data.name })

            // Collecting the alleles with the best score for this clone
            clone.getHits(type)
                .flatMap { hit ->
                    allelesByGene[AlleleSearcher.keyOf(hit.gene.data)]
                        ?.map { Pair(it, hit) }
                        ?: emptyList()
                }
                .map { pair ->
                    Pair(
                        pair.first,
                        if (pair.first.allele.name == pair.second.gene.name) {
                            // An allele named like the hit's gene keeps the hit score; any other
                            // allele is rescored by aligning the clone to it.
                            pair.second.score
                        } else {
                            searcher.scorer().align(clone, pair.first, pair.second).score
                        }
                    )
                }
                .groupBy { pair ->
                    pair.second
                }
                .maxBy { it.key }
                .value
                .forEach { pair ->
                    usedAlleleNames += pair.first.allele.name
                }
        }
    }
}
