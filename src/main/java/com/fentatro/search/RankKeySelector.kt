/*
 * Builds a sort key by joining a pair's ranks with tabs; the stats are ignored.
 */
package com.fentatro.search

object RankKeySelector : (Pair<List<Rank>, UniqueTagStats>) -> Comparable<*> {
    override fun invoke(pair: Pair<List<Rank>, UniqueTagStats>): Comparable<*> {
        return pair.first.joinToString("\t")
    }
}
