/*
 * Picks allele mutation sets for one gene sequence from clones that carry lists of mutation
 * groups. findExistingAllele groups clones by their exact mutations and keeps groups with enough
 * distinct identities. It takes the best-scoring group and returns the matching known gene entry
 * if enough flagged clones support it. findNewAlleleMutations keeps mutation groups found in
 * diverse enough clones, builds candidate sets with selectCandidateGroups, assigns each clone to
 * its lowest-penalty candidate, and drops candidates without enough flagged clones that match
 * exactly.
 */
package com.fentatro.search

import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.alleles.CommandFindAllelesParams
import io.lorvivel.dto.VDJCGeneData
import kotlin.math.ceil

class AlleleDeducer(
    private val scoring: AlignmentScoring<NucleotideSequence>,
    private val sequence: NucleotideSequence,
    private val parameters: CommandFindAllelesParams.AlleleMutationsSearchParameters,
    maxPossibleDiversity: Int
) {
    /**
     * Upper bound on an alignment score over the whole sequence; penalties are computed as this
     * minus a score, so a perfect match has penalty 0.
     */
    private val maxScore = scoring.maximalMatchScore * sequence.size()
    /**
     * Fractions become absolute counts, rounded up: with maxPossibleDiversity 10 and a fraction of
     * 0.25, ceil(2.5) gives 3.
     */
    private val minAlleleDiversity = ceil(maxPossibleDiversity * parameters.diversityThresholds.minDiversityForAllele).toInt()
    /**
     * Kept as a Double and compared with a strict greater-than, so a value of 3.0 needs at least 4
     * distinct identities.
     */
    private val minMutationDiversity = ceil(maxPossibleDiversity * parameters.diversityThresholds.minDiversityForMutation)
    private val diversityForSkipTestForRatioForZeroAllele = ceil(maxPossibleDiversity * parameters.diversityThresholds.diversityForSkipTestForRatioForZeroAllele)

    fun findExistingAllele(
        clones: List<CloneMutationGroups>,
        geneData: List<VDJCGeneData>
    ): VDJCGeneData? {
        // Returns null when no group passes the diversity filter, including when clones is empty.
        return clones
            .groupBy { it.mutations }
            .filterValues { it.countDistinctGroups() >= minAlleleDiversity }
            .maxByOrNull { (_, clones) -> clones.scoreClones() }
            ?.takeIf { (_, clones) ->
                val naiveClonesCount = clones.count { it.flag }
                naiveClonesCount >= parameters.minCountOfNaiveClonesToAddAlleleOnDirectAligning
            }?.let { (alleleMutations, _) ->
                geneData.find { (it.alleleInfo?.mutations ?: Mutations.EMPTY_NUCLEOTIDE_MUTATIONS) == alleleMutations }
            }
    }

    fun findNewAlleleMutations(
        clones: List<CloneMutationGroups>
    ): List<Mutations<NucleotideSequence>> {
        val candidateGroups = clones
            .flatMap { it.groups }
            .distinct()
            .filter {
                // Scans every clone for each distinct group, so the cost grows with groups times
                // clones.
                val filter = clones.filter { clone -> it in clone.groups }
                return@filter filter.countDistinctGroups() > minMutationDiversity
            }
            .toSet()

        // An empty candidate set ends the search with no new alleles.
        val candidateAlleles = selectCandidateGroups(candidateGroups, clones)
            .takeIf { it.isNotEmpty() }
            ?: return emptyList()
        val alleles = clones
            .assignClonesToAlleles(candidateAlleles)
            .let { alleles ->
                alleles.partition {
                    // The count only includes flagged clones whose mutations equal the allele's
                    // mutations exactly.
                    it.countNaiveClones() >= parameters.minCountOfNaiveClonesToAddAllele
                }
            }
            .let { (defaultAlleles, enrichedAlleles) ->
                // alleles without enough naive clones are retried without their enriched mutations
                val enriched = enrichedAlleles
                    .filter { it.allele.enrichedMutations.isNotEmpty() }
                    .mapNotNull {
                        val allele = MutationSet(it.allele.mutationGroups - it.allele.enrichedMutations.toSet())
                        val allele2 = AlleleWithClones(allele, it.clonesWithPenalties)
                        // The rebuilt allele keeps its original clones, but only clones that
                        // exactly match the reduced mutation set are counted.
                        if (allele2.countNaiveClones() >= parameters.minCountOfNaiveClonesToAddAllele) {
                            allele2
                        } else {
                            null
                        }
                    }
                defaultAlleles + enriched
            }

        // Each kept allele contributes its flattened mutations, in the order the assignment
        // grouped them.
        return (alleles
            .takeIf { it.isNotEmpty() }
            ?.map { it.allele }
            ?: emptyList())
            .map { it.mutations }
    }

    /**
     * Projects each clone onto the candidate groups and keeps projections backed by enough flagged
     * clones and distinct identities. Among those, it keeps the ones scoring within topByScore of
     * the best. A clone with no candidate groups projects to the empty set, so the empty set can
     * become a candidate.
     */
    private fun selectCandidateGroups(candidateGroups: Set<CloneMutationGroups.MutationGroup>, clones: List<CloneMutationGroups>): Collection<MutationSet> {
        val candidateAlleles = clones
            .map {
                MutationSet(it.groups.filter { group -> group in candidateGroups }) to it
            }
            .groupBy({ it.first }, { it.second })
            .filterValues { it.count { it.flag } >= parameters.minCountOfNaiveClonesToAddAllele }
            .mapValues { (_, clones) -> clones.countDistinctGroups() }
            .filterValues { it >= minAlleleDiversity }
            .keys
            .takeIf { it.isNotEmpty() }
            ?: return emptyList()

        // Every clone is reassigned, including clones whose own projection was filtered out above.
        val allelesWithClones = clones.assignClonesToAlleles(candidateAlleles)
        // only clones that clearly prefer their best allele over the next one count for the score
        val scoreToAllele = allelesWithClones.associate { alleleWithClones ->
            alleleWithClones.allele to
                alleleWithClones.clonesWithPenalties
                    .filter {
                        with (it.penaltyForNextAllele) {
                            // Relative gap between the two lowest penalties: best 10 and next 40
                            // give 0.75. A clone with no second candidate counts as 1.0. When both
                            // penalties are 0, the ratio is NaN and the clone is left out.
                            this?.let { next -> (next - it.penaltyForBestAllele) / next } ?: 1.0
                        } >= parameters.minRelativePenaltyBetweenAllelesForCloneAlign
                    }
                    .map { it.clone }
                    .scoreClones()
        }
        // The map is not empty here, because candidates came from at least one clone and every
        // clone is assigned to a candidate.
        val maxScore = scoreToAllele.values.maxOrNull()!!
        // With a best score of 50 and topByScore 0.1, the candidates kept are those scoring at
        // least 45.
        val minScore = maxScore * (1.0 - parameters.topByScore)
        return scoreToAllele.filterValues { it >= minScore }.keys
    }

    /**
     * With 5 distinct identities, 2 of them among flagged clones, and a coefficient of 0.5, the
     * score is 6.0.
     */
    private fun List<CloneMutationGroups>.scoreClones(): Double =
        countDistinctGroups().toDouble() + parameters.coefficientForNaiveClonesInScore * filter { it.flag }.countDistinctGroups()

    private fun List<CloneMutationGroups>.assignClonesToAlleles(alleles: Collection<MutationSet>): List<AlleleWithClones> {
        return map { cmg ->
            alleles
                .map { allele ->
                    // alleles with wildcard mutations are scored by aligning the mutated sequences
                    allele to maxScore - if (allele.mutations.asSequence().any { (isWildcard(it)) }) {
                        val mutated = allele.mutations.mutate(sequence)
                        val clone = cmg.mutations.mutate(sequence)
                        val alignment = alignMutated(scoring, mutated, clone)
                        alignment.score().toDouble()
                    } else {
                        MutationsScoring.score(sequence, allele.mutations.invert().combineWith(cmg.mutations), scoring)
                    }
                }
                .sortedWith(compareBy({ it.second }, { it.first == MutationSet.EMPTY }))
                .let {
                    // Needs a non-empty list of alleles. The next-best penalty is null when there
                    // is only one allele.
                    val (allele, penalty) = it.first()
                    allele to AlleleWithClones.CloneWithPenalties(cmg, penalty, it.getOrNull(1)?.second)
                }
        }
            .groupBy({ it.first }) { it.second }
            .map { AlleleWithClones(it.key, it.value) }
    }

    /**
     * Equality and hashing use only the ordered mutationGroups list, so the same groups in a
     * different order form a different set.
     */
    private class MutationSet private constructor(val mutationGroups: List<CloneMutationGroups.MutationGroup>, val enrichedMutations: List<CloneMutationGroups.MutationGroup>) {
        constructor(mutationGroups: List<CloneMutationGroups.MutationGroup>): this(mutationGroups, listOf())
        val mutations: Mutations<NucleotideSequence> = mutationGroups.asSequence().flatMapIterable { it }.mutationsOf(NucleotideSequence.ALPHABET)

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            if (mutationGroups != (other as MutationSet).mutationGroups) return false
            return true
        }

        override fun hashCode(): Int {
            return mutationGroups.hashCode()
        }

        override fun toString(): String {
            return mutationGroups.toString()
        }

        companion object {
            val EMPTY = MutationSet(listOf())
        }
    }

    private data class AlleleWithClones(
        val allele: MutationSet,
        val clonesWithPenalties: List<CloneWithPenalties>
    ) {
        data class CloneWithPenalties(
            val clone: CloneMutationGroups,
            val penaltyForBestAllele: Double,
            val penaltyForNextAllele: Double?,
        )

        fun countNaiveClones(): Int =
            clonesWithPenalties.map { it.clone }.count {
                it.mutations == allele.mutations && it.flag
            }
    }

    companion object {
        /**
         * Collects the distinct identity values of the clones; its size is what the diversity
         * thresholds are compared against.
         */
        private val List<CloneMutationGroups>.countDistinct get() = map { it.identity }.distinct()

        private fun List<CloneMutationGroups>.countDistinctGroups(): Int = countDistinct.size
    }
}
