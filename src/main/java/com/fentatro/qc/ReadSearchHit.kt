/*
 * Holds a read's pattern hits for one variant; score, computed at construction, runs
 * HitValidator.validate on each hit and sums their scores.
 */
package com.fentatro.qc

import com.fentatro.mitool.pattern.search.ReadSearchHitSerializer

@SerializeWith(ReadSearchHitSerializer::class)
data class ReadSearchHit(
    val variantId: Int,
    val projection: List<Int>,
    val hits: List<PatternHit>
) {
    val score: Double = hits.onEach(HitValidator::validate).sumOf(PatternHit::score)
}
