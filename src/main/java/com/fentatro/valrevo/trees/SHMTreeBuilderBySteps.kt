package com.fentatro.valrevo.trees

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.CloneOrFoundAncestor
import com.fentatro.search.MutationIterables
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGeneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Builds SHM trees step by step over clusters of clones; [cloneFilter] says which clones take
 * part.
 */
class SHMTreeBuilderBySteps(val cloneFilter: CloneFilterParams) {
    private val treeIds = AtomicInteger()

    /** Clones that may belong to the same trees. */
    class Cluster(val members: List<CloneWrapper>)

    /**
     * Clones taken into trees: with V among [vGenes] and J among [jGenes] (null: any), a CDR3
     * length among [cdr3Lengths] (null: any) and at least one clone with [minCount] reads.
     */
    data class CloneFilterParams(
        val vGenes: Set<VDJCGeneId>?,
        val jGenes: Set<VDJCGeneId>?,
        val cdr3Lengths: Set<Int>?,
        val minCount: Double?
    ) {
        fun accepts(vjBase: VJBase): Boolean = cdr3Lengths == null || vjBase.CDR3length in cdr3Lengths
    }

    /** The tree each clone (by group key) was put into; clusters add to it from several threads. */
    class Decisions {
        val treeOf: MutableMap<CloneWrapper.GroupKey, Int> = ConcurrentHashMap()
    }

    /**
     * Runs [step] on a cluster: clones placed by [previous] keep their trees, clones already
     * [seen] are skipped, and each other clone, in [CloneWrapper.comparator] order, joins the
     * tree of its nearest placed clone within the step's distance or starts a new tree.
     */
    fun applyStep(
        members: List<CloneWrapper>,
        step: BuildSHMTreeStep,
        seen: Set<CloneOrFoundAncestor>,
        previous: Decisions?,
        accumulator: Decisions
    ) {
        val placed = mutableListOf<Pair<CloneWrapper, Int>>()
        val toPlace = mutableListOf<CloneWrapper>()
        for (member in members) {
            val tree = previous?.treeOf?.get(member.groupKey)
            when {
                tree != null -> placed += member to tree
                member.clones.none { c -> seen.any { it.datasetId == c.datasetId && it.cloneId == c.clone.id } } ->
                    toPlace += member
            }
        }
        for (member in toPlace.sortedWith(CloneWrapper.comparator)) {
            val nearest = placed.minByOrNull { distance(it.first, member) }
            val tree = if (nearest != null && distance(nearest.first, member) <= step.maxMutationDistance)
                nearest.second
            else
                treeIds.getAndIncrement()
            placed += member to tree
        }
        for ((member, tree) in placed)
            accumulator.treeOf[member.groupKey] = tree
    }

    /** The trees of a cluster by [result]: its members grouped by tree, members in none left out. */
    fun processCluster(members: List<CloneWrapper>, result: Decisions?): List<List<CloneWrapper>> =
        members
            .mapNotNull { member -> result?.treeOf?.get(member.groupKey)?.let { it to member } }
            .groupBy({ it.first }, { it.second })
            .values
            .toList()

    /** Mutations in which the main clones' best V and J alignments differ. */
    private fun distance(a: CloneWrapper, b: CloneWrapper): Int =
        GeneType.VJ_REFERENCE.sumOf { type ->
            MutationIterables.mutationDistance(mutationsOf(a, type), mutationsOf(b, type))
        }

    private fun mutationsOf(wrapper: CloneWrapper, type: GeneType): Mutations<NucleotideSequence> =
        wrapper.mainClone.getBestHit(type)?.alignments?.firstOrNull { it != null }?.mutations
            ?: Mutations(NucleotideSequence.ALPHABET)
}
