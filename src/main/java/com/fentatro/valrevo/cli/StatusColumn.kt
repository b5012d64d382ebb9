/*
 * Cell exposing an allele search result's status value unchanged.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult

object StatusColumn : Function1<AlleleSearchResult, AlleleSearchResult.Status> {
    override fun invoke(v1: AlleleSearchResult) = v1.status
}
