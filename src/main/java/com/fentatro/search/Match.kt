/*
 * Records one search hit as a forward range with its cost and bit score; construction fails on a
 * NaN cost or a reversed range.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.mitool.pattern.search.MatchSerializer

@SerializedWith(MatchSerializer::class)
public data class Match(
    public val range: Range,
    public val cost: Double,
    public val bitScore: Double
) {
    init {
        check(!cost.isNaN())
        check(!range.isReverse)
    }
}
