/*
 * Reports the total recorded in allele statistics for the result's gene variant, widened to Long.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.search.AlleleStatistics

class TotalCountColumn(private val allelesStatistics: AlleleStatistics) : Function1<AlleleSearchResult, Long> {
    override fun invoke(v1: AlleleSearchResult) =
        allelesStatistics.get(v1.gene.name).total.toLong()
}
