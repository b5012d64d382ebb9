package com.fentatro.search

import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence
import com.fentatro.core.tree.TreeSearchParameters
import java.util.IdentityHashMap

/**
 * Approximate-match classifier over a payload indexed by sequence — a [PrefixTree] + a bounded
 * [TreeSearchParameters] + the Assigned/Ambiguous/Unassigned triage, generic over the alphabet (so the
 * same code backs the nt index and the aa index).
 *
 * Assigned iff exactly one candidate ties at the minimum distance, Ambiguous if several tie,
 * Unassigned if nothing is found within the budget.
 */
class SequenceClassifier<S : Sequence<S>>(
    alphabet: Alphabet<S>,
    entries: List<NamedSequence<S>>,
    budget: Int
) {
    private val tree: PrefixTree<S, NamedSequence<S>> = PrefixTree(alphabet)
    /**
     * The same budget is used for all four search limits.
     */
    private val searchParams: TreeSearchParameters =
        TreeSearchParameters(budget, budget, budget, budget)

    val insertedCount: Int

    init {
        var inserted = 0
        for (entry in entries) {
            // Only non-null puts are counted, so insertedCount can be smaller than entries.size.
            if (tree.put(entry.sequence, entry) != null) inserted++
        }
        insertedCount = inserted
    }

    fun classify(sequence: S): Assignment {
        val search = tree.search(sequence, searchParams, null)
        // Identity keys keep entries that are equal but distinct as separate candidates.
        val topIds = IdentityHashMap<NamedSequence<S>, Boolean>()
        var best = -1
        while (true) {
            val e = search.next() ?: break
            val d = search.distance()
            // The first result sets best. Stops at the first result with a larger distance; ties
            // are collected.
            if (best < 0) best = d else if (d > best) break
            topIds[e] = true
        }
        // best stays -1 only when the search returned nothing.
        if (best < 0) return Assignment.Unassigned
        return if (topIds.size == 1) Assignment.Assigned(topIds.keys.first().name, best)
        else Assignment.Ambiguous(best, topIds.size)
    }
}
