/*
 * Gathers parse statistics from record calls into atomic counters and a concurrent map. Every call
 * counts; a non-null hit also counts as a match, adds its score, counts its projection and goes to
 * its variant's handler, failing if none exists. toReport copies the totals into a ParseReport.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.IntListKey
import com.fentatro.mitool.report.ParseReport
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Accumulates a stream of [ReadSearchHit] into a [ParseReport] and forwards
 * each hit to the handler of its variant.
 */
internal class ParseReportBuilder(plan: ReadSearchPlan) {
    private val callCount = AtomicLong()
    private val matchCount = AtomicLong()
    /**
     * Holds a Double as raw bits so an AtomicLong can update it; starts at the bits of 0.0.
     */
    private val weightSum = AtomicLong(0.0.toBits())
    private val countsByKey = ConcurrentHashMap<List<Int>, AtomicLong>()

    private val dispatcher = plan.toScheme()

    fun record(hit: ReadVariantProjection?) {
        callCount.incrementAndGet()
        if (hit == null) return
        matchCount.incrementAndGet()
        weightSum.accumulateAndGet(hit.totalScore.toBits(), ::addDoubleBits)

        countsByKey.computeIfAbsent(hit.projection) { AtomicLong() }.incrementAndGet()

        // Fan out to the handler for the hit's `variantId`.
        dispatcher.handlers[hit.variantId]!!.accept(hit)
    }

    fun toReport(): ParseReport {
        val callsTotal = callCount.get()
        val match = matchCount.get()
        val sumWeight = Double.fromBits(weightSum.get())
        val counts = LinkedHashMap<IntListKey, Long>()
        for ((key, c) in countsByKey) {
            counts[IntListKey(key)] = c.get()
        }
        return ParseReport(callsTotal, match, sumWeight, counts, dispatcher.toList())
    }

    private companion object {
        /**
         * Adds two doubles given as bits, e.g. 1.5 and 2.0 give the bits of 3.5; accumulateAndGet
         * may call it more than once.
         */
        fun addDoubleBits(existingBits: Long, addedBits: Long): Long =
            Double.fromBits(existingBits).let { it + Double.fromBits(addedBits) }.toBits()
    }
}
