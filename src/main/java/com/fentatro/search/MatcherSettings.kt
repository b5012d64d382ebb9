/*
 * Carries the limits for pattern search, namely a trimmable search depth and a cap on
 * substitutions in Bitap search.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.MatcherSettingsSerializer

@SerializedWith(MatcherSettingsSerializer::class)
public data class MatcherSettings(
    public val maxTrimmableSearchDepth: Int,
    /**
     * Bitap pattern search specific setting
     */
    public val maxBitapSubstitutions: Int) {
    public companion object {
        /**
         * The default is depth 3 with at most 7 Bitap substitutions, and getDefault returns this
         * single shared instance.
         */
        private val DEFAULT = MatcherSettings(3, 7)

        @JvmStatic
        public fun getDefault(): MatcherSettings = DEFAULT
    }
}
