/*
 * Cell holding the gene name of the result's gene, not its full variant name.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult
import io.lorvivel.core.GeneName

object GeneNameColumn : Function1<AlleleSearchResult, GeneName> {
    override fun invoke(v1: AlleleSearchResult) = v1.gene.geneName
}
