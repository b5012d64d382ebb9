/*
 * Text cell of gene mutation metadata, filled only for de novo allele results.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult
import java.util.SortedSet

object AlleleMutationsColumn : Function1<AlleleSearchResult, String> {
    override fun invoke(result: AlleleSearchResult): String {
        if (result.status != AlleleSearchResult.Status.DE_NOVO) return ""
        // A missing metadata key gives an empty cell; otherwise the cell takes the first, smallest
        // entry of the sorted set.
        return (result.gene.meta["alleleMutations"] as SortedSet<String>?)?.first() ?: ""
    }
}
