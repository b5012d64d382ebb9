/*
 * Holds one record's position, tag values, per-tag quality sequences and weight, and builds
 * ITagsKey keys from a slice of its tags. Equality and hashing use only position and tags, never
 * quality sequences or weight. The serializer writes fields in a fixed order that read must mirror
 * exactly.
 */
package com.fentatro.mitool.refinement

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.refinement.gfilter.KeyedRecord
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.Rank
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = ITags.SerializerImpl::class)
class ITags(
    @JvmField val position: Long,
    @JvmField val tags: Array<Rank>,
    @JvmField val qualitySequences: Array<Array<NSequenceWithQuality>>,
    override val weight: Double
) : KeyedRecord {
    /**
     * Takes nTags tags from index start and applies next() to each; e.g. start=1, nTags=2 over
     * tags [a, b, c] gives from=1 with [b.next(), c.next()]. start + nTags must not exceed
     * tags.size, and start is narrowed to a Byte, so values above 127 wrap.
     */
    fun createKey(start: Int, nTags: Int): ITagsKey = ITagsKey(
        start.toByte(),
        Array<Rank>(nTags) { tags[it + start].next() }
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ITags
        if (position != other.position) return false
        return tags.contentEquals(other.tags)
    }

    override fun hashCode(): Int = position.hashCode() * 31 + tags.contentHashCode()

    class SerializerImpl : TagValueSerializer {
        override fun isReference(): Boolean = false

        override fun handlesReference(): Boolean = false

        override fun write(stream: MicDataOutput, o: Any) {
            val obj = o as ITags
            stream.writeLong(obj.position)
            stream.writeInt(obj.tags.size)
            for (tag in obj.tags)
                stream.writeObject(tag)
            // The nested quality-sequence array goes out as one object after all tags, so read
            // consumes it at the same point.
            stream.writeObject(obj.qualitySequences)
            stream.writeDouble(obj.weight)
        }

        override fun read(stream: MicDataInput): Any {
            val position = stream.readLong()
            val size = stream.readInt()
            val tags = Array<Rank>(size) {
                // A null tag or sequence array ends the read with IllegalStateException instead of
                // building a partial record.
                stream.readObject(Rank::class.java)
                    ?: throw IllegalStateException("Error on read ${Rank::class}, expected not null, but was null")
            }
            val qualitySequences = stream.readObject(Array<Array<NSequenceWithQuality>>::class.java)
                ?: throw IllegalStateException(
                    "Error on read ${Array<Array<NSequenceWithQuality>>::class}, expected not null, but was null"
                )
            val weight = stream.readDouble()
            return ITags(position, tags, qualitySequences, weight)
        }
    }
}
