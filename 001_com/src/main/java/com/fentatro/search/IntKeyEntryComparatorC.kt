package com.fentatro.search

class IntKeyEntryComparatorC<T> : Comparator<MutableMap.MutableEntry<Int, T>>
{
    /**
     * Compares keys only, ascending; the entry value type T is irrelevant to ordering.
     */
    override fun compare(o: MutableMap.MutableEntry<Int, T>, o1: MutableMap.MutableEntry<Int, T>) =
        compareValues(o.key, o1.key)
}
