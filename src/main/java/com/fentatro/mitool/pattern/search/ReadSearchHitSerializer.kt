/*
 * Encodes a ReadVariantProjection as its variantId, an int list and a list of hit objects. Each
 * list is preceded by its size so read knows how many elements to consume. Hits go through the
 * stream's nested object serialization.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.ReadVariantProjection
import com.fentatro.search.SearchMatch
import com.fentatro.search.TagValueSerializer

class ReadSearchHitSerializer : TagValueSerializer {
    override fun canHandleAsClass(): Boolean = true
    override fun canHandleAsSuperclass(): Boolean = false

    override fun write(output: MicDataOutput, o: Any) {
        val projection = o as ReadVariantProjection
        output.writeInt(projection.variantId)

        // The size prefix lets read build a list of exactly that many ints; a size of zero writes
        // and reads no elements.
        output.writeInt(projection.projection.size)
        projection.projection.forEach { output.writeInt(it) }

        output.writeInt(projection.hits.size)
        projection.hits.forEach { output.writeObject(it) }
    }

    override fun read(input: MicDataInput): Any {
        val variantId = input.readInt()

        val projectionSize = input.readInt()
        val projection = List(projectionSize) { input.readInt() }

        val hitsSize = input.readInt()
        // A null hit aborts the read with an error, so the rebuilt projection never holds null
        // hits.
        val hits = List(hitsSize) {
            input.readObject(SearchMatch::class.java)
                ?: error("Error on read ${SearchMatch::class}, expected not null, but was null")
        }

        return ReadVariantProjection(variantId, projection, hits)
    }
}
