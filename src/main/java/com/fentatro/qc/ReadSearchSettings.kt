/*
 * Pairs the pattern search settings with the read search mode that ReadSearchPlan.create receives.
 */
package com.fentatro.qc

import com.fentatro.mitool.pattern.search.ReadSearchMode
import com.fentatro.mitool.pattern.search.ReadSearchSettingsSerializer

@SerializeWith(ReadSearchSettingsSerializer::class)
data class ReadSearchSettings(
	val searchSettings: SearchSettings,
	val searchMode: ReadSearchMode
)
