/*
 * Pairs a non-empty list of tag names with a boolean flag; the serializer writes the tag list
 * followed by that one boolean and reads them back in the same order.
 */
package com.fentatro.mitool.container

import com.fentatro.qc.ContainerWriter
import com.fentatro.qc.MicDataInput
import com.fentatro.qc.SerializedBy
import com.fentatro.qc.Serializer
import com.fentatro.qc.readList
import com.fentatro.qc.writeCollection

@SerializedBy(MicRecordsSorting.SerializerImpl::class)
data class MicRecordsSorting(
    val tags: List<String>,
    internal val hierarchically: Boolean
) {
    /**
     * Construction fails with IllegalArgumentException on an empty tag list, which also applies
     * when the serializer reads a zero-length list.
     */
    init {
        require(tags.isNotEmpty())
    }

    class SerializerImpl : Serializer {
        override fun isReference(): Boolean = true
        override fun handlesReference(): Boolean = false

        override fun write(ed: ContainerWriter, o: Any) {
            o as MicRecordsSorting

            ed.apply {
                writeCollection(o.tags) { s -> writeUTF(s) }
                writeBoolean(o.hierarchically)
            }
        }

        override fun read(dz: MicDataInput): Any {
            val tags = dz.readList { readUTF() }
            val hierarchically = dz.readBoolean()

            return MicRecordsSorting(tags, hierarchically)
        }
    }
}
