/*
 * Per-key AtomicLong counters, shared across threads, created on first lookup.
 */
package com.fentatro.search

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class AtomicCounterMap<K : Any> : ConcurrentHashMap<K, AtomicLong>() {

    /**
     * When two threads race, putIfAbsent returns the stored counter, so both increment the same
     * one.
     */
    fun getOrCreate(key: K): AtomicLong =
        super.get(key) ?: AtomicLong().let { created -> super.putIfAbsent(key, created) ?: created }

    fun snapshot(): Map<K, Long> = mapValues { it.value.get() }

    // Reading a missing key creates its counter.
    override fun get(key: K): AtomicLong = getOrCreate(key)
}
