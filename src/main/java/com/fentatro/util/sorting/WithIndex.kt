package com.fentatro.util.sorting

/**
 * A value [b] tagged with an index [a], e.g. the number of the input it came from.
 */
class WithIndex<T>(val a: Int, val b: T) {
    /** Writes the index, then the value by its own serializer; values are read as [type]. */
    class WISerializer(private val type: Class<*>) : com.fentatro.search.TagValueSerializer {
        override fun write(output: com.fentatro.search.MicDataOutput, value: Any) {
            value as WithIndex<*>
            output.writeInt(value.a)
            output.writeObject(value.b)
        }

        override fun read(input: com.fentatro.search.MicDataInput): Any = WithIndex(input.readInt(), input.readObject(type))
    }
}
