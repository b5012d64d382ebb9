/*
 * Looks up the counts map by gene name rather than variant name, and reports zero when no entry
 * exists.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.search.AlleleStatistics

class GeneCountColumn(private val allelesStatistics: AlleleStatistics) : Function1<AlleleSearchResult, Long> {
    override fun invoke(v1: AlleleSearchResult) =
        allelesStatistics.counts[v1.gene.geneName]?.toLong() ?: 0L
}
