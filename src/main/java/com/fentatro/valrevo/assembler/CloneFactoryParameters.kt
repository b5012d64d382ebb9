package com.fentatro.valrevo.assembler

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.basictypes.HasRelativeMinScore
import io.lorvivel.core.GeneType

/** How the hits of a clone are aligned and kept, per V, J and C gene type. */
data class CloneFactoryParameters(
    @param:JsonProperty("vParameters") val vParameters: VJCClonalAlignerParameters,
    @param:JsonProperty("jParameters") val jParameters: VJCClonalAlignerParameters,
    @param:JsonProperty("cParameters") val cParameters: VJCClonalAlignerParameters
) : HasRelativeMinScore {
    /** The parameters of a V, J or C gene type; D has none. */
    fun getVJCParameters(geneType: GeneType): VJCClonalAlignerParameters = when (geneType) {
        GeneType.Variable -> vParameters
        GeneType.Joining -> jParameters
        GeneType.Constant -> cParameters
        GeneType.Diversity -> throw IllegalArgumentException("No clonal aligner parameters for $geneType")
    }

    override fun getRelativeMinScore(geneType: GeneType): Float = getVJCParameters(geneType).relativeMinScore

    override fun getMaxHits(geneType: GeneType): Int = getVJCParameters(geneType).maxHits

    /** Scoring of the alignments, the share of the best score a hit must reach, and the hits kept. */
    data class VJCClonalAlignerParameters(
        @param:JsonProperty("scoring") val scoring: LinearGapAlignmentScoring<NucleotideSequence>,
        @param:JsonProperty("relativeMinScore") val relativeMinScore: Float,
        @param:JsonProperty("maxHits") val maxHits: Int
    )
}
