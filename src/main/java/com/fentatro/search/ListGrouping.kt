/*
 * Groups Rank lists by themselves using list equality, so equal lists fall under one key.
 */
package com.fentatro.search

import kotlin.collections.Grouping

class ListGrouping(private val source: Iterable<List<Rank>>) : Grouping<List<Rank>, List<Rank>>
{
    override fun sourceIterator(): Iterator<List<Rank>> = source.iterator()
    override fun keyOf(element: List<Rank>) = element
}
