/*
 * Builds a tree-based hit searcher. Every database entry is added to a new PrefixTree under its
 * sequence. The filled tree and the deserialized TreeSearchParameters go to TreeHitSearch.
 */
package com.fentatro.mitool.search

import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.core.sequence.Sequence
import com.fentatro.core.tree.TreeSearchParameters
import com.fentatro.search.Database
import com.fentatro.search.DatabaseEntry
import com.fentatro.search.HitSearcher
import com.fentatro.search.PrefixTree
import com.fentatro.search.SearchResult
import com.fentatro.search.TreeHitSearch

@JsonTypeName("tree_search_top")
data class PrefixTreeSearchTopParameters(
    val parameters: TreeSearchParameters
) : SearchParameters<SearchResult?> {
    override fun <S : Sequence<S>> createSearch(database: Database<S>): HitSearcher<S, SearchResult?> =
        TreeHitSearch(PrefixTree<S, DatabaseEntry<S>>(database.alphabet).also {
            // Filling happens inside also, so the tree holds all entries before TreeHitSearch
            // receives it.
            database.entries.forEach { entry -> it.add(entry.sequence, entry) }
        }, parameters)
}
