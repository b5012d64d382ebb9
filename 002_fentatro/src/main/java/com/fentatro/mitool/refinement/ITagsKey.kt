/*
 * Represents a grouping key made of a byte and an ordered array of tag values, with equality,
 * hashing and ordering all driven by the array contents. Two keys are equal only when the byte and
 * every element match. Keys can be ordered only when their bytes match. The nested IO writes the
 * byte, then the element count, then each element using the class at the same position in the
 * spec's class list, and read consumes them in that same order.
 */
package com.fentatro.mitool.refinement

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.qc.ContainerWriter
import com.fentatro.qc.MicDataInput
import com.fentatro.qc.Serializer
import com.fentatro.qc.SerializerSpec
import com.fentatro.util.compareUnsafe
import java.util.Arrays

class ITagsKey(val from: Byte, val tags: Array<Any>) : Comparable<ITagsKey> {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ITagsKey

        if (from != other.from) return false
        // Compares element by element with each element's equals, so two distinct arrays with
        // equal contents match.
        if (!tags.contentEquals(other.tags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = from.toInt()
        // Uses the same two inputs as equals, which keeps hashing consistent with equality.
        result = 31 * result + tags.contentHashCode()
        return result
    }

    override fun toString(): String = "ITagsKey(from=$from, tags=${Arrays.toString(tags)})"

    override fun compareTo(other: ITagsKey): Int {
        // Throws IllegalArgumentException when the bytes differ, so only keys sharing a byte may
        // be sorted together.
        require(from == other.from)
        return compareUnsafe(tags, other.tags)
    }

    companion object {
        class IO(spec: SerializerSpec) : Serializer<ITagsKey> {
            // Tags with quality are stored as plain nucleotide sequences
            private val tagClasses: List<Class<*>> = spec.classes.map {
                if (it == NSequenceWithQuality::class.java)
                    NucleotideSequence::class.java
                else it
            }

            override fun isFixedSize(): Boolean = false

            override fun isNullable(): Boolean = false

            override fun write(ed: ContainerWriter, o: ITagsKey) {
                ed.writeByte(o.from)
                ed.writeInt(o.tags.size)
                // Element i is written with tagClasses[i], so a key must not hold more tags than
                // spec.classes has entries.
                o.tags.forEachIndexed { i, it -> ed.writeObject(it, tagClasses[i]) }
            }

            override fun read(dz: MicDataInput): ITagsKey {
                val from = dz.readByte()
                val size = dz.readInt()
                val tags = Array<Any>(size) {
                    // The !! turns a null from readObject into a NullPointerException, since tags
                    // cannot hold nulls.
                    dz.readObject(tagClasses[it])!!
                }
                return ITagsKey(from, tags)
            }
        }
    }
}
