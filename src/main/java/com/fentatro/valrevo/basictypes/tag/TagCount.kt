package com.fentatro.valrevo.basictypes.tag

import com.fentatro.mitool.tag.TagTuple

/** Counts (weights) of the tag tuples of a record; aligners give reads no tags, so [EMPTY]. */
class TagCount(private val counts: Map<TagTuple, Double>) {
    /** The tag tuples with a count. */
    fun tuples(): Set<TagTuple> = counts.keys

    /** The count of the tuple, 0 if it has none. */
    fun countOf(tuple: TagTuple): Double = counts[tuple] ?: 0.0

    /** The number of distinct prefixes of the first [depth] tag values among the tuples. */
    fun uniqueCount(depth: Int): Int = counts.keys.map { it.values.take(depth) }.toSet().size

    /** The counts summed by the prefixes of the first [depth] tag values of the tuples. */
    fun sumByPrefix(depth: Int): TagCount {
        val reduced = HashMap<TagTuple, Double>()
        for ((tuple, count) in counts)
            reduced.merge(TagTuple(tuple.values.take(depth).toTypedArray()), count, Double::plus)
        return TagCount(reduced)
    }

    companion object {
        @JvmField
        val EMPTY = TagCount(emptyMap())
    }
}
