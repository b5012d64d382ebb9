package com.fentatro.valrevo.basictypes

import io.lorvivel.core.VDJCGeneId

/** A gene with its score; the best score sorts first, ties by gene id. */
data class GeneAndScore(val geneId: VDJCGeneId, val score: Float) : Comparable<GeneAndScore> {
    override fun compareTo(other: GeneAndScore): Int =
        compareValuesBy(this, other, { -it.score }, { it.geneId })
}
