/*
 * Serialized search settings whose "type" property selects the implementation; each builds a hit
 * searcher over a given database.
 */
package com.fentatro.mitool.search

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fentatro.core.sequence.Sequence
import com.fentatro.search.Database
import com.fentatro.search.HitSearcher
import com.fentatro.search.SearchResult

/**
 * Names come from each implementation's JsonTypeName, such as tree_search_top.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
sealed interface SearchParameters<R : SearchResult?> {
    fun <S : Sequence<S>> createSearch(database: Database<S>): HitSearcher<S, R>
}
