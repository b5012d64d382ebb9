package com.fentatro.search

import java.io.Closeable
import java.io.DataInput

/**
 * Reads what [MicDataOutput] wrote: the same primitives and objects, in the same order.
 *
 * @param knownObjects objects registered in advance, the list given to the writer
 */
class MicDataInput(
    private val input: DataInput,
    knownObjects: List<Any> = emptyList()
) : AutoCloseable {
    private val knownList = ArrayList<Any>(knownObjects)

    /** The objects registered so far, in registration order. */
    val knownObjects: List<Any> get() = knownList

    fun readInt(): Int = input.readInt()

    fun readLong(): Long = input.readLong()

    fun readDouble(): Double = input.readDouble()

    fun readBoolean(): Boolean = input.readBoolean()

    fun readByte(): Byte = input.readByte()

    fun readUTF(): String = input.readUTF()

    /** The next n bytes, as written by [MicDataOutput.write]. */
    fun readBytes(n: Int): ByteArray = ByteArray(n).also { input.readFully(it) }

    /**
     * Reads an object written by [MicDataOutput.writeObject]: null, a known object, or a body read
     * by the serializer of [type] (a value of type or of a subclass, as written). Throws
     * IllegalArgumentException if type has no serializer and IllegalStateException on a malformed
     * marker or reference.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> readObject(type: Class<T>): T? = when (val marker = input.readByte().toInt()) {
        MicDataOutput.NULL -> null
        MicDataOutput.KNOWN -> {
            val index = input.readInt()
            check(index in knownList.indices) { "Unknown object reference $index" }
            knownList[index] as T
        }
        MicDataOutput.VALUE -> Serializers.of(type).read(this) as T
        else -> throw IllegalStateException("Malformed object marker $marker")
    }

    /** [readObject] for the type T; null only where T is nullable. */
    inline fun <reified T> readObject(): T = readObject(T::class.java) as T

    /** [readObject] of a value that must be present: IllegalStateException on null. */
    inline fun <reified T : Any> readObjectNotNull(): T = readObject(T::class.java)
        ?: error("Error on read ${T::class}, expected not null, but was null")

    /** Same as [readObjectNotNull]. */
    inline fun <reified T : Any> readNotNull(): T = readObjectNotNull()

    /** Registers o at the point where the writer registered the object it wrote. */
    fun putKnownObject(o: Any) {
        knownList += o
    }

    /** Same as [putKnownObject]. */
    fun putKnownReference(o: Any) = putKnownObject(o)

    internal fun readByteArray(): ByteArray = readBytes(input.readInt())

    /** Closes the underlying input if it can be. */
    override fun close() {
        (input as? Closeable)?.close()
    }
}
