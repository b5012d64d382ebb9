/*
 * Pairs general search settings with a read search mode, written and read through a custom
 * serializer.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.ReadSearchMode
import com.fentatro.mitool.pattern.search.ReadSearchSettingsSerializer

@Serializable(with = ReadSearchSettingsSerializer::class)
data class ReadSearchSettings(
    val searchSettings: SearchSettings,
    val searchMode: ReadSearchMode
)
