/*
 * Orders map entries by ascending Int key and ignores their values.
 */
package com.fentatro.search

class IntKeyEntryComparatorC<T> : Comparator<Map.Entry<Int, T>>
{
    override fun compare(o: Map.Entry<Int, T>, o1: Map.Entry<Int, T>) =
        compareValues(o.key, o1.key)
}
