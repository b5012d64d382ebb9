package com.fentatro.util.sorting

/**
 * A value [value] tagged with an index [index], e.g. the number of the input it came from.
 */
class WithIndex<T>(val index: Int, val value: T) {
    /** Writes the index, then the value by its own serializer; values are read as [type]. */
    class WISerializer(private val type: Class<*>) : com.fentatro.search.TagValueSerializer {
        override fun write(output: com.fentatro.search.MicDataOutput, value: Any) {
            value as WithIndex<*>
            output.writeInt(value.index)
            output.writeObject(value.value)
        }

        override fun read(input: com.fentatro.search.MicDataInput): Any = WithIndex(input.readInt(), input.readObject(type))
    }
}
