package com.fentatro.search

import com.fentatro.mitool.tag.TagTuple
import com.fentatro.valrevo.basictypes.tag.TagCount

/** Sums counts per tag tuple; adding a tuple again adds to its count. */
class TagCountBuilder {
    private val counts = LinkedHashMap<TagTuple, Double>()

    /** The counts added so far. */
    val content: Map<TagTuple, Double> get() = counts

    fun add(tag: TagTuple, count: Double): TagCountBuilder {
        counts.merge(tag, count, Double::plus)
        return this
    }

    /** Adds the count of every tuple of [tags]. */
    fun addAll(tags: TagCount) {
        tags.tuples().forEach { add(it, tags.countOf(it)) }
    }

    fun build(): TagCount = TagCount(LinkedHashMap(counts))
}
