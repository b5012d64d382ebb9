/*
 * Orders Pairs by their numeric second value, highest first: scores 0.9 and 0.4 negate to -0.9 and
 * -0.4, so 0.9 sorts first.
 */
package com.fentatro.search

import kotlin.Pair
import kotlin.comparisons.compareValues

internal class ScoreComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues(
            -((o1 as Pair<*, *>).second as Number).toDouble(),
            -((o2 as Pair<*, *>).second as Number).toDouble(),
        )
    }
}
