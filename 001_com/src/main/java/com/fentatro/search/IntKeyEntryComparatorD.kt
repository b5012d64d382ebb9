package com.fentatro.search

class IntKeyEntryComparatorD<T> : Comparator<MutableMap.MutableEntry<Int, T>>
{
    /**
     * Ascending by integer key; entries with equal keys compare as 0 regardless of value.
     */
    override fun compare(o: MutableMap.MutableEntry<Int, T>, o1: MutableMap.MutableEntry<Int, T>) =
        compareValues(o.key, o1.key)
}
