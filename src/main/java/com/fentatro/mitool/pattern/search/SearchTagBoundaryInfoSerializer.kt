/*
 * Stores a tag boundary as two ints, the element index and then the position, and read rebuilds it
 * from them in that order.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.SearchTagBoundaryInfo
import com.fentatro.search.TagValueSerializer

internal class SearchTagBoundaryInfoSerializer : TagValueSerializer {
    override fun write(
        output: MicDataOutput,
        obj: Any
    ) {
        // Non-matching objects fail this cast with ClassCastException.
        obj as SearchTagBoundaryInfo

        output.writeInt(obj.elementIdx)
        output.writeInt(obj.position)
    }

    override fun read(
        input: MicDataInput
    ): Any {
        val elementIdx = input.readInt()
        val position = input.readInt()
        return SearchTagBoundaryInfo(
            elementIdx,
            position
        )
    }
}
