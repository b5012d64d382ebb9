/*
 * Accumulates hit statistics for one variant, keyed by each projection's int list, and turns them
 * into a report. Every recorded hit bumps a counter for its rounded total score. It then bumps
 * per-segment position, length and cost distributions, held in ScoringMatrixIO objects built once
 * per projection.
 */
package com.fentatro.search

import com.fentatro.core.alignment.ScoringMatrixIO
import com.fentatro.mitool.pattern.search.IntListKey
import com.fentatro.mitool.pattern.search.ReadVariantProjectionReport
import com.fentatro.mitool.pattern.search.ReadVariantReport
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.round

class ReadVariantCounter(
    private val searchInfos: List<List<SearchInfo>>,
    private val variantId: Int
) {
    private val hitCounts: ConcurrentHashMap<List<Int>, HitCounts<Int>> = ConcurrentHashMap()
    private val matchCounts: ConcurrentHashMap<List<Int>, List<List<ScoringMatrixIO>>> = ConcurrentHashMap()

    fun recordHit(projection: ReadVariantProjection) {
        // A total score of 2.6 rounds to bucket 3, and kotlin.math.round sends 2.5 to bucket 2.
        hitCounts.computeIfAbsent(projection.projection) { HitCounts() }
                .get(round(projection.totalScore).toInt()).incrementAndGet()
        val sse = matchCounts.computeIfAbsent(projection.projection) {
            // The outer index follows the projection's segments, and the inner index is the
            // position within each SearchInfo list.
            searchInfos.map { list ->
                list.mapIndexed { si: Int, info ->
                    ScoringMatrixIO(info, si)
                }
            }
        }
        for ((si, match) in projection.hits.withIndex()) {
            val io = sse[si][match.variantId]
            // The cast throws ClassCastException if a hit is not a MatchDescriptor.
            val descriptor = match as MatchDescriptor
            for ((i, p) in io.boundaries.withIndex())
                io.positionDistributions[i][descriptor.getPosition(p)]
                        .incrementAndGet()
            for ((i, r) in io.tags.withIndex())
                io.lengthDistributions[i][descriptor.getPosition(r)]
                        .incrementAndGet()
            io.costDistribution[round(descriptor.budget).toInt()].incrementAndGet()
        }
    }

    fun toReport(): ReadVariantReport {
        return ReadVariantReport(matchCounts.entries.associate {
            // The !! relies on recordHit filling hitCounts before matchCounts for every projection
            // key.
            IntListKey(it.key) to ReadVariantProjectionReport(variantId, it.value.map { list -> list.map { io -> io.toReport() } }, hitCounts[it.key]!!.snapshot())
        })
    }
}
