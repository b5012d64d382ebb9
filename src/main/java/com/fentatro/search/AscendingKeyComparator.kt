/*
 * Orders pairs by their first component, smallest first, ignoring the second.
 */
package com.fentatro.search

class AscendingKeyComparator<T : Comparable<T>> : Comparator<Pair<T, *>> {
    override fun compare(o1: Pair<T, *>, o2: Pair<T, *>): Int {
        return compareValues(o1.first, o2.first)
    }
}
