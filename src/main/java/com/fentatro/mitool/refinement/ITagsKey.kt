/*
 * Serves as a comparable, serializable key made of a start offset and a run of tag values, as
 * built by ITags.createKey. Equality, hashing and ordering use from and the tag contents, but
 * equals and compareTo throw IllegalArgumentException through require when the two keys differ in
 * from.
 */
package com.fentatro.mitool.refinement

import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.Rank
import com.fentatro.search.TagValueSerializer
import com.fentatro.util.compare

@DataClass(serializer = ITagsKey.SerializerImpl::class)
class ITagsKey(
    val from: Byte,
    val tags: Array<Rank>
) : Comparable<ITagsKey> {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ITagsKey
        // keys are only expected to be compared within the same start position
        require(from == other.from)
        return tags.contentEquals(other.tags)
    }

    /**
     * Matches equals: keys equal by content share from and tags, so they hash alike.
     */
    override fun hashCode(): Int = from * 31 + tags.contentHashCode()

    override fun toString(): String = "ITagsKey(from=$from, tags=${tags.contentToString()})"

    override fun compareTo(other: ITagsKey): Int {
        require(from == other.from)
        // Ordering of the tag arrays is left to the shared compare helper; from plays no part
        // beyond the check above.
        return compare(tags, other.tags)
    }

    class SerializerImpl : TagValueSerializer {
        override fun isReference(): Boolean = false

        override fun handlesReference(): Boolean = false

        override fun write(stream: MicDataOutput, o: Any) {
            val obj = o as ITagsKey
            // from is widened to Int for writeByte and restored with readByte, keeping its signed
            // Byte value.
            stream.writeByte(obj.from.toInt())
            stream.writeInt(obj.tags.size)
            for (tag in obj.tags)
                stream.writeObject(tag)
        }

        override fun read(stream: MicDataInput): Any {
            val from = stream.readByte()
            val size = stream.readInt()
            val tags = Array<Rank>(size) {
                stream.readObject(Rank::class.java)
                    ?: throw IllegalStateException("Error on read ${Rank::class}, expected not null, but was null")
            }
            return ITagsKey(from, tags)
        }
    }
}
