/*
 * Cell holding the gene type of the gene attached to an allele search result.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult
import io.lorvivel.core.GeneType

object GeneTypeColumn : Function1<AlleleSearchResult, GeneType> {
    override fun invoke(v1: AlleleSearchResult) = v1.gene.geneType
}
