/*
 * Text cell of the result's encoded features, or empty when features are null.
 */
package com.fentatro.valrevo.cli

import com.fentatro.valrevo.alleles.AlleleSearchResult

object FeaturesColumn : Function1<AlleleSearchResult, String> {
    override fun invoke(v1: AlleleSearchResult) = v1.features?.encode() ?: ""
}
