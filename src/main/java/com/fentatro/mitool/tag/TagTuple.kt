package com.fentatro.mitool.tag

import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValue
import com.fentatro.search.TagValueSerializer

/**
 * The tag values of one record, in the order of the file's [TagsInfo]: the value of a tag is at
 * its [TagInfo.index]. Two tuples are equal when their values are.
 */
@DataClass(serializer = TagTuple.SerializerImpl::class)
class TagTuple(vararg values: TagValue) {
    val values: Array<TagValue> = Array(values.size) { values[it] }

    /** Same as [values]. */
    val items: Array<TagValue> get() = values

    /** Same as [values]. */
    val tags: Array<TagValue> get() = values

    operator fun get(tag: TagInfo): TagValue = values[tag.index]

    /** A tuple with its own copy of the values array. */
    fun copy(): TagTuple = TagTuple(*values)

    override fun equals(other: Any?): Boolean = other is TagTuple && values.contentEquals(other.values)

    override fun hashCode(): Int = values.contentHashCode()

    override fun toString(): String = values.joinToString(", ", "TagTuple(", ")")

    companion object {
        /** The tuple of these values, as the array is given. */
        operator fun invoke(values: Array<out TagValue>): TagTuple = TagTuple(*values)
    }

    /** The number of values, then each value with its subtype id. */
    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            value as TagTuple
            output.writeInt(value.values.size)
            for (v in value.values)
                output.writeObject(v)
        }

        override fun read(input: MicDataInput): Any {
            val values = Array(input.readInt()) {
                input.readObject(TagValue::class.java)
                    ?: throw IllegalStateException("Error on read ${TagValue::class}, expected not null, but was null")
            }
            return TagTuple(*values)
        }
    }
}
