package com.fentatro.valrevo.basictypes

import io.lorvivel.core.GeneType

/** Per gene type: the share of the best score a hit must reach, and how many hits are kept. */
interface HasRelativeMinScore {
    fun getRelativeMinScore(geneType: GeneType): Float
    fun getMaxHits(geneType: GeneType): Int
}
