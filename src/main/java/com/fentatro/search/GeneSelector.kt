package com.fentatro.search

import io.lorvivel.core.GeneType

/** Choice of genes between the V and J sides of a clone. */
object GeneSelector {
    /** The other of V and J: a V allele is judged together with the J gene and the other way round. */
    @JvmStatic
    fun complementaryGeneType(geneType: GeneType): GeneType = when (geneType) {
        GeneType.Variable -> GeneType.Joining
        GeneType.Joining -> GeneType.Variable
        else -> throw IllegalArgumentException("No complementary gene type for $geneType")
    }
}
