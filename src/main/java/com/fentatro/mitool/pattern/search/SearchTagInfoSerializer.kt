/*
 * Stores a tag range as four ints: the left boundary's element index and position, then the right
 * boundary's. Both boundaries are written inline as plain ints, not through writeObject, so the
 * layout is a fixed run of four ints. read rebuilds both boundary objects from them in that order.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.SearchTagBoundaryInfo
import com.fentatro.search.SearchTagRangeInfo
import com.fentatro.search.TagValueSerializer

internal class SearchTagInfoSerializer : TagValueSerializer {
    override fun write(
        output: MicDataOutput,
        obj: Any
    ) {
        // The object is a range info, which this cast requires.
        obj as SearchTagRangeInfo

        output.writeInt(obj.left.elementIdx)
        output.writeInt(obj.left.position)
        output.writeInt(obj.right.elementIdx)
        output.writeInt(obj.right.position)
    }

    override fun read(
        input: MicDataInput
    ): Any {
        val leftElementIdx = input.readInt()
        val leftPosition = input.readInt()
        val rightElementIdx = input.readInt()
        val rightPosition = input.readInt()
        // The first two ints become the left boundary and the last two the right, matching the
        // write order.
        return SearchTagRangeInfo(
            SearchTagBoundaryInfo(
                leftElementIdx,
                leftPosition
            ),
            SearchTagBoundaryInfo(
                rightElementIdx,
                rightPosition
            )
        )
    }
}
