package com.fentatro.valrevo.alleles

import com.fasterxml.jackson.annotation.JsonProperty

/** Parameters of the allele search. */
class CommandFindAllelesParams {
    /**
     * Thresholds of the allele deduction. Diversities are fractions of the number of distinct clone
     * identities (CDR3 length and complementary gene) searched for one gene.
     */
    data class AlleleMutationsSearchParameters(
        @param:JsonProperty("diversityThresholds") val diversityThresholds: DiversityThresholds,
        @param:JsonProperty("minCountOfNaiveClonesToAddAllele") val minCountOfNaiveClonesToAddAllele: Int,
        @param:JsonProperty("minCountOfNaiveClonesToAddAlleleOnDirectAligning")
        val minCountOfNaiveClonesToAddAlleleOnDirectAligning: Int,
        @param:JsonProperty("minRelativePenaltyBetweenAllelesForCloneAlign")
        val minRelativePenaltyBetweenAllelesForCloneAlign: Double,
        @param:JsonProperty("topByScore") val topByScore: Double,
        @param:JsonProperty("coefficientForNaiveClonesInScore") val coefficientForNaiveClonesInScore: Double
    )

    data class DiversityThresholds(
        @param:JsonProperty("minDiversityForMutation") val minDiversityForMutation: Double,
        @param:JsonProperty("minDiversityForAllele") val minDiversityForAllele: Double,
        @param:JsonProperty("diversityForSkipTestForRatioForZeroAllele") val diversityForSkipTestForRatioForZeroAllele: Double
    )

    /** Search of mutations inside CDR3; the search of this build reads none of it. */
    class SearchMutationsInCDR3Params
}
