package com.fentatro.search

import java.io.Closeable
import java.io.DataOutput
import java.io.Flushable
import java.util.IdentityHashMap

/**
 * Binary output of the project's containers: DataOutput-like primitives (big-endian, writeUTF in
 * DataOutput's modified UTF-8) and objects written by their serializers (see [writeObject]), read
 * back by [MicDataInput].
 *
 * @param knownObjects objects registered in advance, in order, as by [putKnownObject]; the reader
 * must be given the same list
 */
class MicDataOutput(
    private val output: DataOutput,
    knownObjects: List<Any> = emptyList()
) : AutoCloseable {
    private val known = IdentityHashMap<Any, Int>()
    private val knownList = ArrayList<Any>()

    init {
        knownObjects.forEach { putKnownObject(it) }
    }

    /** The objects registered so far, in registration order. */
    val knownObjects: List<Any> get() = knownList

    fun writeInt(v: Int) = output.writeInt(v)

    fun writeLong(v: Long) = output.writeLong(v)

    fun writeDouble(v: Double) = output.writeDouble(v)

    fun writeBoolean(v: Boolean) = output.writeBoolean(v)

    /** The low 8 bits of v. */
    fun writeByte(v: Int) = output.writeByte(v)

    /** At most 65535 bytes once encoded. */
    fun writeUTF(s: String) = output.writeUTF(s)

    /** The bytes as they are, with no length. */
    fun write(bytes: ByteArray) = output.write(bytes)

    /**
     * Writes a marker byte and then: nothing for null; the index of an object registered with
     * [putKnownObject] or [putKnownReference] (the same instance); otherwise the body written by
     * the serializer of the object's class. Throws IllegalArgumentException if the class has no
     * serializer.
     */
    fun writeObject(o: Any?) {
        if (o == null) {
            output.writeByte(NULL)
            return
        }
        val index = known[o]
        if (index != null) {
            output.writeByte(KNOWN)
            output.writeInt(index)
            return
        }
        val serializer = Serializers.of(o.javaClass)
        output.writeByte(VALUE)
        serializer.write(this, o)
    }

    /** Same as [writeObject] for a sequence or sequence with quality. */
    fun writeSequence(sequence: Any) = writeObject(sequence)

    /**
     * Later writes of this same instance are written as a reference to it. The reader must
     * register the object it read at the same point, so both tables keep the same indices.
     */
    fun putKnownObject(o: Any) {
        known[o] = knownList.size
        knownList += o
    }

    /** Same as [putKnownObject]; the name the callers use for shared sequences. */
    fun putKnownReference(o: Any) = putKnownObject(o)

    internal fun writeByteArray(bytes: ByteArray) {
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    /** Flushes and closes the underlying output if it can be. */
    override fun close() {
        (output as? Flushable)?.flush()
        (output as? Closeable)?.close()
    }

    internal companion object {
        const val NULL = 0
        const val VALUE = 1
        const val KNOWN = 2
    }
}
