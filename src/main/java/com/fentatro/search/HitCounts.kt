package com.fentatro.search

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Thread-safe histogram: a counter per key, created on first use. */
class HitCounts<K : Any> {
    private val counts = ConcurrentHashMap<K, AtomicLong>()

    /** The counter of [key]. */
    operator fun get(key: K): AtomicLong = counts.computeIfAbsent(key) { AtomicLong() }

    /** Current counts by key, sorted when the keys are comparable. */
    fun snapshot(): Map<K, Long> {
        val entries = counts.entries.map { it.key to it.value.get() }
        @Suppress("UNCHECKED_CAST")
        val sorted = if (entries.all { it.first is Comparable<*> })
            entries.sortedWith { x, y -> (x.first as Comparable<Any>).compareTo(y.first) }
        else entries
        return LinkedHashMap<K, Long>().apply { sorted.forEach { (k, v) -> put(k, v) } }
    }
}
