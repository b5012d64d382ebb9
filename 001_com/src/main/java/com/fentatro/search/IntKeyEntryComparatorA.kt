package com.fentatro.search

class IntKeyEntryComparatorA<T> : Comparator<MutableMap.MutableEntry<Int, T>>
{
    /**
     * Orders entries by ascending key only; values are never compared, so equal keys tie.
     */
    override fun compare(o: MutableMap.MutableEntry<Int, T>, o1: MutableMap.MutableEntry<Int, T>) =
        compareValues(o.key, o1.key)
}
