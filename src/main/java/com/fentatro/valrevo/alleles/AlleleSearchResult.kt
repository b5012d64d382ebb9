package com.fentatro.valrevo.alleles

import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneVariantName
import io.lorvivel.dto.VDJCGeneData

/**
 * An allele the search settled on for base gene [baseGene]: a known gene or a new one
 * ([isDeNovo]), with the [features] it was searched in (null when no search ran).
 */
class AlleleSearchResult(
    val gene: VDJCGeneData,
    val status: Status,
    val isDeNovo: Boolean,
    val baseGene: GeneVariantName,
    val features: GeneFeatures?
) {
    /** Same as [gene]. */
    val geneData: VDJCGeneData get() = gene

    /** Same as [gene]. */
    val allele: VDJCGeneData get() = gene

    enum class Status {
        /** A gene of the library fits the clones. */
        FOUND_KNOWN,
        /** A new allele was made from the clones' mutations. */
        DE_NOVO,
        /** No clone passed the filter for this gene. */
        NO_CLONES_TO_SEARCH,
        /** The search found nothing. */
        ERROR_ON_SEARCH
    }

    override fun toString() = "AlleleSearchResult(${gene.name}, $status)"
}
