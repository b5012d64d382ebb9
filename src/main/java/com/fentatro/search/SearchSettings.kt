/*
 * Immutable search settings made of a bit budget, a length reward and matcher settings, serialized
 * through a custom serializer.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.SearchSettingsSerializer

@Serializable(with = SearchSettingsSerializer::class)
data class SearchSettings(
    val bitBudget: Double,
    val lengthReward: Double,
    val matcherSettings: MatcherSettings
) {
    companion object {
        /**
         * Copies the settings with only the bit budget replaced.
         */
        fun withBitBudget(settings: SearchSettings, bitBudget: Double) =
            SearchSettings(bitBudget, settings.lengthReward, settings.matcherSettings)

        /**
         * A shared default instance; getDefault returns this same object each time.
         */
        val DEFAULT = SearchSettings(10.0, 0.1, MatcherSettings.getDefault())

        fun getDefault(): SearchSettings = DEFAULT
    }
}
