/*
 * Pipeline stage that turns a gene name paired with its clone candidates into the same name paired
 * with allele search results sorted by gene data name. Only clones that passed the filter are
 * searched. When none passed, or the search returns nothing, every candidate's clone is still
 * reported, with a status explaining why no alleles were found.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor

import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.valrevo.alleles.AlleleSearchResult.Status.ERROR_ON_SEARCH
import com.fentatro.valrevo.alleles.AlleleSearchResult.Status.NO_CLONES_TO_SEARCH
import com.fentatro.valrevo.alleles.CloneAndFilterResultWithBaseGene
import com.fentatro.valrevo.alleles.CommandFindAllelesParams

import io.lorvivel.core.GeneVariantName

class AlleleSearchProcessor(
    private val searcher: AlleleSearcher,
    private val mutationParams: CommandFindAllelesParams.AlleleMutationsSearchParameters,
    private val cdr3Params: CommandFindAllelesParams.SearchMutationsInCDR3Params,
    private val allelesByGene: Map<*, *>
) : Processor<Any, Any> {
    override fun process(input: Any): Pair<GeneVariantName, List<AlleleSearchResult>> {
        // Only the Pair itself is type-checked at runtime, so wrong element types surface later as
        // ClassCastException.
        val (name, candidatesAll) = input as Pair<GeneVariantName, List<CloneAndFilterResultWithBaseGene>>
        val candidates = candidatesAll.filter { it.passedFilter }.map { it.clone }
        val geneIndex = AlleleSearcher.geneIndex(searcher)
        val gene = geneIndex.findGene(name)
        // Clones that failed the filter still produce NO_CLONES_TO_SEARCH results, so this gene
        // still appears in the output.
        val alleles = if (candidates.isEmpty()) {
            candidatesAll
                .map(CloneAndFilterResultWithBaseGene::clone)
                .selectGeneData(gene)
                .map { AlleleSearchResult(it, NO_CLONES_TO_SEARCH, false, gene.name, null) }
        } else {
            try {
                val alleles = AlleleSearcher.searchAlleles(searcher, gene, candidates, mutationParams, cdr3Params, allelesByGene)
                // An empty search result becomes ERROR_ON_SEARCH entries for all candidates,
                // including those that failed the filter.
                if (alleles.isEmpty()) {
                    candidatesAll.map(CloneAndFilterResultWithBaseGene::clone)
                        .selectGeneData(gene)
                        .map { AlleleSearchResult(it, ERROR_ON_SEARCH, false, gene.name, null) }
                } else alleles
            } catch (e: Exception) {
                // The exception is rethrown after logging the gene name, so the caller still
                // receives it.
                System.err.println("Error on searching alleles for $name")
                throw e
            }
        }
        return name to alleles.sortedWith(AlleleResultComparator())
    }
}
