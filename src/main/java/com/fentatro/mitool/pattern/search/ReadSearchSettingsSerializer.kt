/*
 * Serializes ReadSearchSettings as two nested objects, first the search settings and then the
 * search mode, each through the stream's own object serialization. read requests them back by
 * class in the same order.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.ReadSearchSettings
import com.fentatro.search.SearchSettings
import com.fentatro.search.TagValueSerializer

class ReadSearchSettingsSerializer : TagValueSerializer {
    override fun write(output: MicDataOutput, o: Any) {
        val settings = o as ReadSearchSettings
        output.writeObject(settings.searchSettings)
        output.writeObject(settings.searchMode)
    }

    override fun read(input: MicDataInput): Any {
        val searchSettings = input.readObject(SearchSettings::class.java)
            ?: error("Error on read ${SearchSettings::class}, expected not null, but was null")
        // Either missing value fails the whole read with an error rather than building settings
        // with a null part.
        val searchMode = input.readObject(ReadSearchMode::class.java)
            ?: error("Error on read ${ReadSearchMode::class}, expected not null, but was null")
        return ReadSearchSettings(searchSettings, searchMode)
    }
}
