/*
 * Writes a tag boundary key as its name string followed by its side object, and read rebuilds it
 * in that order.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.mitool.pattern.syntax.Side
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

internal class TagBoundaryKeySerializer : TagValueSerializer {
    override fun write(output: MicDataOutput, obj: Any) {
        obj as TagBoundaryKey

        output.writeUTF(obj.name)
        output.writeObject(obj.side)
    }

    /**
     * The name is read before the side, matching write. A null side throws instead of producing a
     * key.
     */
    override fun read(input: MicDataInput): Any = TagBoundaryKey(
        input.readUTF(),
        input.readObject(Side::class.java)
            ?: error("Error on read ${Side::class}, expected not null, but was null")
    )
}
