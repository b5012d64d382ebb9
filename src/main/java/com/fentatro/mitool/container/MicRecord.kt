/*
 * Pairs a tag tuple with a long weight; withTags swaps the tuple while keeping the weight, and the
 * serializer writes the tuple object followed by the weight and reads them back in that order.
 */
package com.fentatro.mitool.container

import com.fentatro.mitool.tag.TagTuple
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = MicRecord.SerializerImpl::class)
data class MicRecord(
    val tags: TagTuple,
    val weight: Long
) {
    /**
     * Records built from tags alone get weight 1L.
     */
    constructor(tags: TagTuple) : this(tags, 1L)

    override fun toString(): String {
        return "MicRecord(tags=$tags, weight=$weight)"
    }

    fun withTags(tags: TagTuple) =
        MicRecord(tags, this.weight)

    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, o: Any) {
            val obj = o as MicRecord
            output.writeObject(obj.tags)
            output.writeLong(obj.weight)
        }

        // A null tuple is rejected with IllegalStateException; the weight is read as a raw long
        // right after it.
        override fun read(input: MicDataInput): Any {
            val tags =
                input.readObject(TagTuple::class.java)
                    ?: throw IllegalStateException("Error on read ${TagTuple::class}, expected not null, but was null")
            val weight = input.readLong()
            return MicRecord(tags, weight)
        }
    }
}
