/*
 * Groups V/J range pairs by the pair itself, so equal pairs share a group; the source is iterated
 * anew on each request.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.valrevo.util.VJPair

class RangeGrouping(private val source: Iterable<VJPair<Range>>) : Grouping<VJPair<Range>, VJPair<Range>> {
    override fun sourceIterator(): Iterator<VJPair<Range>> = source.iterator()

    override fun keyOf(element: VJPair<Range>): VJPair<Range> = element
}
