package com.fentatro.search

import io.lorvivel.core.GeneName
import io.lorvivel.core.GeneVariantName
import org.apache.commons.math3.stat.descriptive.SummaryStatistics

/**
 * Statistics of the alleles found by find-alleles, as its table columns read them: per allele
 * ([get]) and the number of clones per gene ([counts]).
 */
class AlleleStatistics(
    /** Clones per gene (all its alleles). */
    val counts: Map<GeneName, Int>,
    private val alleles: Map<GeneVariantName, Allele>
) {
    /** The statistics of the allele [name]; an allele without any gives zeros. */
    fun get(name: GeneVariantName): Allele = alleles[name] ?: Allele.EMPTY

    /** Counts of one allele: all its clones, and those that passed the filter. */
    class Allele(
        /** Clones assigned to the allele. */
        val total: Int,
        /** Mutations of the allele against its base gene (codes as in Mutations). */
        val mutations: List<Int>,
        /** Statistics of the alignment scores of the allele's clones. */
        val summaryStats: SummaryStatistics,
        private val clones: Long,
        private val filteredClones: Long,
        private val reads: Long,
        private val filteredReads: Long,
        private val unique: Long,
        private val filteredUnique: Long
    ) {
        fun clonesCount(filtered: Boolean): Long = if (filtered) filteredClones else clones

        fun readsCount(filtered: Boolean): Long = if (filtered) filteredReads else reads

        /** Unique molecules (UMIs) of the clones. */
        fun uniqueCount(filtered: Boolean): Long = if (filtered) filteredUnique else unique

        companion object {
            @JvmField
            val EMPTY = Allele(0, emptyList(), SummaryStatistics(), 0, 0, 0, 0, 0, 0)
        }
    }
}
