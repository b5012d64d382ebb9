/*
 * Reports how many mutations the allele statistics hold for the result's gene variant, as an Int.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.search.AlleleStatistics

class MutationsCountColumn(private val allelesStatistics: AlleleStatistics) : Function1<AlleleSearchResult, Int> {
    override fun invoke(v1: AlleleSearchResult) =
        allelesStatistics.get(v1.gene.name).mutations.size
}
