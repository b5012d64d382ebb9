package com.fentatro.search

/** Orders groups by their size, largest first; equal sizes tie. */
class GroupSizeComparator<T : GroupSizeComparator.Sized> : Comparator<T> {
    /** Something with a size, e.g. a group of cells. */
    interface Sized {
        val size: Int
    }

    override fun compare(o1: T, o2: T): Int = compareValues(o2.size, o1.size)
}
