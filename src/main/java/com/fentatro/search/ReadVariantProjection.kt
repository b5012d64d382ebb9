package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.mitool.pattern.search.ReadSearchHitSerializer

/** The name the container's old record layout uses for a read's search hit. */
typealias ReadSearchHit = ReadVariantProjection

/**
 * Hits of a read search variant together with their projection.
 */
@SerializedWith(serializer = ReadSearchHitSerializer::class)
data class ReadVariantProjection(
    val variantId: Int,
    val projection: List<Int>,
    val hits: List<SearchMatch>
) {
    /**
     * Each hit passes through HitUtils.checkHit when the object is built.
     */
    init {
        hits.forEach {
            HitUtils.checkHit(it)
        }
    }

    /**
     * Sums budget, not bitScore. It is computed once at construction.
     */
    val totalScore: Double = hits
        .sumOf { it.budget }

    /**
     * hits and projection are both indexed by sub-pattern id. The sub-hit's own variantId then
     * selects the tag info.
     */
    fun getHitRange(tags: ReadTagShortcut): Range {
        val tv = tags.tarInfoByVariantId[variantId]
        val subhit = hits[tv.subPatternId]
        return HitUtils.tagRange(subhit, tv.tagInfoByVariantId[subhit.variantId])
    }

    fun getProjectedValue(tags: ReadTagShortcut): Int {
        val tv = tags.tarInfoByVariantId[variantId]
        return projection[tv.subPatternId]
    }

    override fun toString(): String =
        "ReadSearchHit(variantId=$variantId, projection=$projection, hits=$hits)"
}
