/*
 * Groups integers by themselves, so counting per key gives each value's frequency.
 */
package com.fentatro.search

import kotlin.collections.Grouping

class IntGroupingB(private val source: Iterable<Int>) : Grouping<Int, Int>
{
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: Int) = element
}
