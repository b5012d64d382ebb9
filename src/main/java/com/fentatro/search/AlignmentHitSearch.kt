/*
 * Aligns the query globally, within a band, against every database window and keeps the
 * highest-scoring window. It then turns that window into a hit with a penalty, or returns null
 * when the database is empty or the penalty exceeds maxPenalty.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.sequence.Sequence

class AlignmentHitSearch<S : Sequence<S>>(private val database: List<SequenceWindow<S>>,
                                          private val scoring: AlignmentScoring<S>,
                                          private val band: Int,
                                          private val maxPenalty: Int) : HitSearcher<S, SearchResult?> {
    override fun getColumnNames(): List<String> = listOf("topHit", "penalty", "score")

    override fun search(sequence: S): SearchResult? {
        // This guard is needed because reduce below throws on an empty list.
        if (database.isEmpty()) return null

        val selfScore = AbstractPresetBundleRaw.maxScore(scoring, sequence)

        // On equal scores the earlier window wins, since only a strictly higher score replaces the
        // current best.
        val topEntity = database.map { entry ->
            AbstractPresetBundleRaw.Helpers.alignGlobal(scoring,
                sequence,
                entry.source.sequence,
                0,
                sequence.size(),
                0,
                entry.source.sequence.size(),
                band) to entry
        }.reduce { optimal, next -> if (optimal.first.score.compareTo(next.first.score) < 0) next else optimal }

        // Example: selfScore 100, window offset 20 and best score 90 give max(100, 20) - 90 = 10.
        val penalty = maxOf(selfScore, topEntity.second.offset) - topEntity.first.score.toInt()

        assert(penalty >= -1) { "Negative penalty: ${penalty}" }

        if (penalty > maxPenalty) return null

        return BandedSearchHit(topEntity.second.source, penalty, topEntity.first.score.toInt())
    }
}
