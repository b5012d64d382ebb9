/*
 * Orders pairs by their GeneVariantName key and ignores the second element.
 */
package com.fentatro.search

import io.lorvivel.core.GeneVariantName

import java.util.Comparator

class GeneNameComparator : Comparator<Pair<GeneVariantName, *>> {
    override fun compare(o1: Pair<GeneVariantName, *>, o2: Pair<GeneVariantName, *>): Int =
        o1.first compareTo o2.first
}
