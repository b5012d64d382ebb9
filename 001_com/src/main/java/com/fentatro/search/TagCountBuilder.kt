package com.fentatro.search

import com.fentatro.mitool.tag.TagTuple
import com.fentatro.valrevo.basictypes.tag.TagCount

/** Sums counts per tag tuple; adding a tuple again adds to its count. */
class TagCountBuilder {
    private val counts = LinkedHashMap<TagTuple, Double>()

    fun add(tag: TagTuple, count: Double): TagCountBuilder {
        counts.merge(tag, count, Double::plus)
        return this
    }

    fun build(): TagCount = TagCount(LinkedHashMap(counts))
}
