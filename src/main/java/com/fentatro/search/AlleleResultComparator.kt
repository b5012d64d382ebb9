/*
 * Sorts allele search results by the name of their gene data, using that name's natural ordering.
 */
package com.fentatro.search

import com.fentatro.valrevo.alleles.AlleleSearchResult

import java.util.Comparator

class AlleleResultComparator : Comparator<AlleleSearchResult> {
    override fun compare(p1: AlleleSearchResult, p2: AlleleSearchResult): Int =
        p1.geneData.name compareTo p2.geneData.name
}
