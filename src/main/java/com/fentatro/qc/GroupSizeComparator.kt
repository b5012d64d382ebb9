package com.fentatro.qc

// Orders pairs by the size of their second component, largest first
class GroupSizeComparator<T> : Comparator<Pair<T, List<*>>> {
    /**
     * The arguments are swapped, so larger second components sort first.
     */
    override fun compare(o1: Pair<T, List<*>>, o2: Pair<T, List<*>>): Int =
        compareValues(o2.second.size, o1.second.size)
}
