/*
 * Builds a banded-alignment hit searcher from deserialized settings. The scoring definition is
 * first resolved against the database's alphabet. Each database entry is then wrapped in a
 * SequenceWindow together with the maxScore computed for its sequence. The windows, the scoring,
 * band and maxPenalty go to AlignmentHitSearch.
 */
package com.fentatro.mitool.search

import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.Sequence
import com.fentatro.search.AlignmentHitSearch
import com.fentatro.search.Database
import com.fentatro.search.HitSearcher
import com.fentatro.search.SearchResult
import com.fentatro.search.SequenceWindow

@JsonTypeName("banded_alignment_search_top")
data class BandedAlignmentSearchTopParameters(
    val scoring: ScoringDefinition,
    val band: Int,
    val maxPenalty: Int
) : SearchParameters<SearchResult?> {
    override fun <S : Sequence<S>> createSearch(database: Database<S>): HitSearcher<S, SearchResult?> {
        // This local shadows the property, so below it scoring is the alphabet-specific
        // AlignmentScoring shared by the windows and the searcher.
        val scoring = scoring.createScoring(database.alphabet)
        return AlignmentHitSearch(
            database.entries.map {
                SequenceWindow(
                    it,
                    AbstractPresetBundleRaw.maxScore(scoring, it.sequence)
                )
            },
            scoring,
            band,
            maxPenalty
        )
    }
}
