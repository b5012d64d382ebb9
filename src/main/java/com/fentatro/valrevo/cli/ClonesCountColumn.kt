/*
 * Reports the clone count for a result's gene variant from shared allele statistics, passing false
 * where FilteredClonesCountColumn passes true.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.search.AlleleStatistics

class ClonesCountColumn(private val allelesStatistics: AlleleStatistics) : Function1<AlleleSearchResult, Long> {
    override fun invoke(v1: AlleleSearchResult) =
        allelesStatistics.get(v1.gene.name).clonesCount(false)
}
