/*
 * Accepts a clone-region pair only when an inner filter passes and the summed left and right
 * mutation-distance minima reach a limit.
 */
package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.trees.CloneWrapper
import com.fentatro.valrevo.util.VJPair

class CompatibilityRule(
    private val limit: Int,
    private val inner: Clusterizer.PairFilter<CloneRegion>,
    private val leftMutations: kotlin.collections.Map<CloneWrapper.GroupKey, List<Iterable<Mutations<NucleotideSequence>>>>,
    private val rightMutations: kotlin.collections.Map<CloneWrapper.GroupKey, List<Iterable<Mutations<NucleotideSequence>>>>
) : Clusterizer.PairRule() {
    override fun accepts(first: CloneRegion, second: CloneRegion, vj: VJPair<Int>): Boolean {
        // the minimal mutation distances of the left and the right side together must reach the limit
        return (
                (leftMutations[first.wrapper.groupKey]!!.minOverIndices(leftMutations[second.wrapper.groupKey]!!) +
                        rightMutations[first.wrapper.groupKey]!!.minOverIndices(rightMutations[second.wrapper.groupKey]!!))
                        >= limit) && (inner.test(first, second))
    }

    /**
     * The receiver's size sets the indices, so right needs at least as many entries; an empty
     * receiver makes minOf throw.
     */
    private fun List<Iterable<Mutations<NucleotideSequence>>>.minOverIndices(right: List<Iterable<Mutations<NucleotideSequence>>>): Int =
        indices.minOf { sumMutationDistance(this[it], right[it]) }

    private fun sumMutationDistance(
        a: Iterable<Mutations<NucleotideSequence>>,
        b: Iterable<Mutations<NucleotideSequence>>
    ): Int {
        var totalMutationDistance = 0
        // Walks b in step with a; b needs at least as many elements as a, and any extras are
        // ignored.
        val bIterator = b.iterator()
        for (aMutations in a) {
            totalMutationDistance += MutationIterables.mutationDistance(bIterator.next(), aMutations)
        }
        return totalMutationDistance
    }
}
