/*
 * Boolean cell telling whether an allele search result is de novo.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult

object DeNovoColumn : Function1<AlleleSearchResult, Boolean> {
    override fun invoke(v1: AlleleSearchResult) = v1.isDeNovo
}
