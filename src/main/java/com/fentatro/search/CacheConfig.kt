package com.fentatro.search

import java.io.DataInput
import java.io.DataOutput

/**
 * How records are written to and read from temporary files: the objects registered in advance
 * ([knownObjects], e.g. the header's tag layout) are the same on both sides.
 */
class CacheConfig(knownObjects: List<Any> = emptyList()) {
    /** The serialization state shared by writers ([outputState]) and readers ([inputState]). */
    val state: SerializationState = SerializationState(knownObjects)

    fun outputState(): SerializationState = state

    fun inputState(): SerializationState = state

    /** The objects known to this config's streams, in order: the table that references in its files point into. */
    fun createKey(): List<Any> = state.knownObjects

    /** Serializers of record classes without an annotation (the binding is process-wide). */
    val serializers: Registry get() = Registry

    object Registry {
        fun register(type: Class<*>, serializer: TagValueSerializer) = Serializers.register(type, serializer)
    }
}

/** Opens object streams over raw data streams, with [knownObjects] registered first. */
class SerializationState(val knownObjects: List<Any>) {
    fun output(output: DataOutput): MicDataOutput = MicDataOutput(output, knownObjects)

    fun input(input: DataInput): MicDataInput = MicDataInput(input, knownObjects)
}
