/*
 * Holds matcher limits for trimmable search depth and bitap substitutions, defaulting to 3 and 7,
 * with a custom serializer.
 */
package com.fentatro.qc

import com.fentatro.mitool.pattern.search.MatcherSettingsSerializer

@SerializeWith(MatcherSettingsSerializer::class)
data class MatcherSettings(
    @JvmField val maxTrimmableSearchDepth: Int,
    @JvmField val maxBitapSubstitutions: Int
) {
    companion object {
        @JvmStatic
        val DEFAULT = MatcherSettings(3, 7)
    }
}
