/*
 * Writes and reads one search match as a fixed sequence: the variant id, the search info, the
 * match count, and then each match. read consumes fields in exactly the order write produces them,
 * so changing one side alone shifts every later field. A null search info or a null match on read
 * throws instead of building a partial result.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.Match
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.SearchMatch
import com.fentatro.search.SearchInfo
import com.fentatro.search.TagValueSerializer

internal class SearchHitSerializer : TagValueSerializer {
    override fun write(
        output: MicDataOutput,
        obj: Any
    ) {
        // Any other type fails this cast with ClassCastException.
        obj as SearchMatch

        output.writeInt(obj.variantId)
        output.writeObject(obj.searchInfo)
        val matches = obj.matches
        // Writing the count before the elements lets read size its list and know when to stop. For
        // example, two matches give 2 followed by two objects.
        output.writeInt(matches.size)
        for (match in matches) {
            output.writeObject(match)
        }
    }

    override fun read(
        input: MicDataInput
    ): Any {
        val variantId = input.readInt()
        val searchInfo = input.readObject(SearchInfo::class.java)
            ?: error("Error on read ${SearchInfo::class}, expected not null, but was null")
        val dataSize = input.readInt()
        // Pre-sized to the stored count, so adding the elements never makes the list grow.
        val matches = ArrayList<Match>(dataSize)
        for (i in 0 until dataSize) {
            matches.add(
                input.readObject(Match::class.java)
                    ?: error("Error on read ${Match::class}, expected not null, but was null")
            )
        }
        return SearchMatch(variantId, searchInfo, matches)
    }
}
