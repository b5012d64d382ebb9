/*
 * Pipeline input port that tallies records by tag key. The keys of the configured tags form a list
 * that groups occurrence counts and summed weights, kept in insertion order.
 */
package com.fentatro.search

import cc.redberry.pipe.InputPort
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.tag.TagInfo
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong

class TagCounter(private val tags: List<TagInfo>) : InputPort<MicRecord> {
    private val recordCount = AtomicLong()
    private val processedCount = AtomicLong()
    val counts: MutableMap<List<Rank>, TagStats> = LinkedHashMap()

    fun count(record: MicRecord?) {
        // A null record throws IllegalArgumentException before any counter changes.
        requireNotNull(record)
        recordCount.incrementAndGet()
        processedCount.incrementAndGet()
        // The order of tags sets the key order, and records with equal keys share one TagStats.
        val key = tags.map {
            record.tags.values[it.index].key()
        }
        val taglist = counts.computeIfAbsent(key, { TagStats() })
        taglist.occurrences += 1
        taglist.totalWeight += record.weight
    }

    override fun put(record: MicRecord?) {
        count(record)
    }
}
