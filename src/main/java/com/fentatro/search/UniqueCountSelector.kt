/*
 * Sort key that takes the unique count from a pair's stats; the ranks are ignored.
 */
package com.fentatro.search

object UniqueCountSelector : (Pair<List<Rank>, UniqueTagStats>) -> Comparable<*> {
    override fun invoke(pair: Pair<List<Rank>, UniqueTagStats>): Int {
        return pair.second.uniqueCount
    }
}
