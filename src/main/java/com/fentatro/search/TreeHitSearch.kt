/*
 * Searches a prefix tree with fixed parameters and wraps the best value and its mutations in a
 * result, or returns null when the tree yields no best value.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Sequence
import com.fentatro.core.tree.TreeSearchParameters

class TreeHitSearch<S : Sequence<S>>(
        private val treeSearcher: PrefixTree<S, DatabaseEntry<S>>,
        private val parameters: TreeSearchParameters) : HitSearcher<S, SearchResult?> {
    override fun getColumnNames(): List<String> = listOf("topHit", "mutations")

    override fun search(sequence: S): SearchResult? {
        val topHit = treeSearcher.search(sequence, parameters, null)
        return topHit.bestValue()?.let { ReadSearchHelper(it, topHit.mutations()) }
    }
}
