/*
 * Cell holding the full variant name of the gene in a result.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult
import io.lorvivel.core.GeneVariantName

object VariantNameColumn : Function1<AlleleSearchResult, GeneVariantName> {
    override fun invoke(v1: AlleleSearchResult) = v1.gene.name
}
