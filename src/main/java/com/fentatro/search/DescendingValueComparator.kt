package com.fentatro.search

/**
 * Orders pairs by their Double second component, largest first, by negating both values.
 */
class DescendingValueComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(o1: Pair<T, Double>, o2: Pair<T, Double>): Int {
        return compareValues(-o1.second, -o2.second)
    }
}
