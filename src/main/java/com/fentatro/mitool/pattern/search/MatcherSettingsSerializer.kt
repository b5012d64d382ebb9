/*
 * Stores MatcherSettings as two ints, first maxTrimmableSearchDepth and then
 * maxBitapSubstitutions. read rebuilds the settings positionally from them, so reordering either
 * side breaks round-tripping.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.MatcherSettings
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

class MatcherSettingsSerializer : TagValueSerializer {
    override fun write(output: MicDataOutput, o: Any) {
        val search = o as MatcherSettings
        output.writeInt(search.maxTrimmableSearchDepth)
        output.writeInt(search.maxBitapSubstitutions)
    }

    override fun read(input: MicDataInput): Any {
        val maxTrimmableSearchDepth = input.readInt()
        val maxBitapSubstitutions = input.readInt()
        return MatcherSettings(maxTrimmableSearchDepth, maxBitapSubstitutions)
    }
}
