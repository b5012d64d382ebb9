/*
 * Writes and reads a search info as its settings followed by a counted list of boundary entries,
 * each a key object followed by its boundary object. read mirrors that order and rebuilds the
 * boundaries as a hash map. The serializer reports itself as nullable and not polymorphic.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.SearchInfo
import com.fentatro.search.SearchSettings
import com.fentatro.search.SearchTagBoundaryInfo
import com.fentatro.search.TagValueSerializer

internal class SearchInfoSerializer : TagValueSerializer {
    override fun isNullable(): Boolean = true

    override fun isPolymorphic(): Boolean = false

    override fun write(
        output: MicDataOutput,
        obj: Any
    ) {
        obj as SearchInfo

        output.writeObject(obj.settings)

        output.writeInt(obj.boundaries.size)
        // Sorting by key uses TagBoundaryKey's name-then-side order. Equal maps therefore produce
        // the same bytes, whatever their iteration order. For example, entries for b and a are
        // always written a first.
        for ((k, v) in obj.boundaries.toSortedMap()) {
            output.writeObject(k)
            output.writeObject(v)
        }
    }

    override fun read(
        input: MicDataInput
    ): Any {
        val settings = input.readObject(SearchSettings::class.java)
            ?: error("Error on read ${SearchSettings::class}, expected not null, but was null")
        val size = input.readInt()
        // Sized to the stored entry count. Order is not kept on read, because the sort only fixes
        // the written form.
        val boundaries: MutableMap<TagBoundaryKey, SearchTagBoundaryInfo> = HashMap(size)
        for (i in 0 until size) {
            // The key is read before its value, matching write. A null key or a null value throws.
            boundaries[input.readObject(TagBoundaryKey::class.java)
                ?: error("Error on read ${TagBoundaryKey::class}, expected not null, but was null")] =
                input.readObject(SearchTagBoundaryInfo::class.java)
                    ?: error("Error on read ${SearchTagBoundaryInfo::class}, expected not null, but was null")
        }
        return SearchInfo(
            settings,
            boundaries
        )

    }
}
