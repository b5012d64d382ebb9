/*
 * Groups integers by themselves, so counting per key gives each value's frequency.
 */
package com.fentatro.search

import kotlin.collections.Grouping

class IntGroupingD(private val source: Iterable<Int>) : Grouping<Int, Int>
{
    override fun sourceIterator(): Iterator<Int> = source.iterator()
    override fun keyOf(element: Int) = element
}
