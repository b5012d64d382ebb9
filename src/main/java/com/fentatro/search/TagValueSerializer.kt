package com.fentatro.search

/**
 * Writes and reads the values of one class in a binary stream. write and read must agree on the
 * layout, and read gets exactly the bytes write produced. The class is bound to its serializer by
 * an annotation ([DataClass], [SerializedBy], [SerializedWith], [Serialized]); serializers need a
 * no-argument constructor. [MicDataOutput.writeObject] writes a one-byte marker before the body, so
 * null and known objects never reach a serializer.
 */
interface TagValueSerializer {
    fun write(output: MicDataOutput, value: Any)

    fun read(input: MicDataInput): Any

    /**
     * False when the serializer may only be found through the annotated class itself, not for its
     * subclasses.
     */
    fun canHandleAsSuperclass(): Boolean = true

    /** False when the serializer serves only subclasses of the annotated class. */
    fun canHandleAsClass(): Boolean = true

    // Layout hints declared by the serializers. The stream format does not depend on them: the
    // object marker always carries null and known references, and bodies are never skipped.

    fun isNullable(): Boolean = true

    fun isLengthPrefixed(): Boolean = false

    fun hasFixedSize(): Boolean = false

    fun isFixedSize(): Boolean = hasFixedSize()

    fun isReference(): Boolean = false

    fun handlesReference(): Boolean = false

    fun isPolymorphic(): Boolean = false

    fun isOpen(): Boolean = true

    val terminal: Boolean get() = false

    fun hasNext(): Boolean = false
}
