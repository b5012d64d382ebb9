package com.fentatro.search

class IntKeyEntryComparatorB<T> : Comparator<MutableMap.MutableEntry<Int, T>>
{
    /**
     * Sorts by key ascending; values do not affect order, so same-key entries compare equal.
     */
    override fun compare(o: MutableMap.MutableEntry<Int, T>, o1: MutableMap.MutableEntry<Int, T>) =
        compareValues(o.key, o1.key)
}
