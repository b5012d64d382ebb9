/*
 * Orders genes by comparing their data objects' natural ordering.
 */
package com.fentatro.search

import io.lorvivel.core.VDJCGene

class GeneDataComparator : Comparator<VDJCGene> {
    override fun compare(first: VDJCGene, second: VDJCGene): Int {
        return compareValues(first.data, second.data)
    }
}
