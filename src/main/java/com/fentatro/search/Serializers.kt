package com.fentatro.search

import com.fasterxml.jackson.databind.ObjectMapper
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.IO
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.Sequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.primitivio.ObjectMapperProvider
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Finds the serializer of a class for [MicDataOutput.writeObject] and [MicDataInput.readObject].
 * Writing looks up the runtime class and reading the requested one, so both must resolve to the
 * same serializer: a serializer found on a base class serves its subclasses.
 *
 * Order: built-in types (primitives and their boxes, String, ByteArray, enums, object arrays,
 * alphabets, sequences, qualities, NSequenceWithQuality, SequenceMatcher, Mutations); a
 * [TagValueSubtypes] base that lists the class; the class's own annotation; the annotations of its
 * supertypes, nearest first.
 */
internal object Serializers {
    private val cache = ConcurrentHashMap<Class<*>, TagValueSerializer>()

    fun of(type: Class<*>): TagValueSerializer = cache.getOrPut(type) {
        find(type) ?: throw IllegalArgumentException("No serializer for ${type.name}")
    }

    /** Binds [type] to [serializer] from now on, in place of the one found by annotation. */
    fun register(type: Class<*>, serializer: TagValueSerializer) {
        cache[type] = serializer
    }

    private val exact: Map<Class<*>, TagValueSerializer> = HashMap<Class<*>, TagValueSerializer>().apply {
        fun put(kClass: KClass<*>, serializer: TagValueSerializer) {
            put(kClass.javaPrimitiveType ?: kClass.java, serializer)
            put(kClass.javaObjectType, serializer)
        }
        put(Int::class, Primitive({ o, v -> o.writeInt(v as Int) }, { it.readInt() }))
        put(Long::class, Primitive({ o, v -> o.writeLong(v as Long) }, { it.readLong() }))
        put(Double::class, Primitive({ o, v -> o.writeDouble(v as Double) }, { it.readDouble() }))
        put(Boolean::class, Primitive({ o, v -> o.writeBoolean(v as Boolean) }, { it.readBoolean() }))
        put(Byte::class, Primitive({ o, v -> o.writeByte((v as Byte).toInt()) }, { it.readByte() }))
        put(ByteArray::class, Primitive({ o, v -> o.writeByteArray(v as ByteArray) }, { it.readByteArray() }))
        put(String::class, Primitive(
            { o, v -> o.writeByteArray((v as String).toByteArray(Charsets.UTF_8)) },
            { String(it.readByteArray(), Charsets.UTF_8) }
        ))
    }

    /** Built-in serializers of the sequence types (those of core/sequence/IO.kt), found for subclasses too. */
    private val byBase: List<Pair<Class<*>, TagValueSerializer>> = listOf(
        Alphabet::class.java to IO.AlphabetSerializer(),
        Sequence::class.java to IO.SequenceSerializer(),
        SequenceQuality::class.java to IO.SequenceQualitySerializer(),
        NSequenceWithQuality::class.java to IO.NSequenceWithQualitySerializer(),
        SequenceMatcher::class.java to IO.ShortSequenceSetSerializer(),
        Mutations::class.java to MutationsSerializer()
    )

    private fun find(type: Class<*>): TagValueSerializer? {
        exact[type]?.let { return it }
        if (type.isArray && !type.componentType.isPrimitive) return ArraySerializer(type.componentType)
        if (Enum::class.java.isAssignableFrom(type) && type != Enum::class.java)
            return EnumSerializer(if (type.isEnum) type else type.superclass)
        byBase.firstOrNull { it.first.isAssignableFrom(type) }?.let { return it.second }
        subtypesBase(type)?.let { return SubtypeSerializer(it) }
        declared(type)?.takeIf { it.canHandleAsClass() }?.let { return it }
        for (base in supertypes(type))
            declared(base)?.takeIf { it.canHandleAsSuperclass() }?.let { return it }
        return null
    }

    /** The TagValueSubtypes annotation of the class itself or of a base listing it. */
    private fun subtypesBase(type: Class<*>): TagValueSubtypes? {
        type.getAnnotation(TagValueSubtypes::class.java)?.let { return it }
        return supertypes(type).firstNotNullOfOrNull { base ->
            base.getAnnotation(TagValueSubtypes::class.java)?.takeIf { a -> a.value.any { it.type.java == type } }
        }
    }

    /** Superclasses and interfaces, nearest first. */
    private fun supertypes(type: Class<*>): List<Class<*>> {
        val result = LinkedHashSet<Class<*>>()
        var level = listOf(type)
        while (level.isNotEmpty()) {
            level = level.flatMap { listOfNotNull(it.superclass) + it.interfaces }.filter { result.add(it) }
        }
        return result.toList()
    }

    /** The serializer named by an annotation on the class itself. */
    private fun declared(type: Class<*>): TagValueSerializer? {
        type.getAnnotation(DataClass::class.java)?.let { a ->
            if (a.serializer != TagValueSerializer::class) return instance(a.serializer)
            val provider = if (a.objectMapperProvider != ObjectMapperProvider::class) a.objectMapperProvider
            else a.mapperProvider
            val mapper = if (provider != ObjectMapperProvider::class) instance(provider).objectMapper
            else JsonSupport.objectMapper
            return Json(type, mapper)
        }
        type.getAnnotation(SerializedBy::class.java)?.let { return instance(it.serializer) }
        type.getAnnotation(Serialized::class.java)?.let { return instance(it.serializer) }
        type.getAnnotation(Serializable::class.java)?.let { return instance(it.with) }
        type.getAnnotation(SerializedWith::class.java)?.let {
            return instance(if (it.serializer != TagValueSerializer::class) it.serializer else it.`as`)
        }
        return null
    }

    private fun <T : Any> instance(kClass: KClass<T>): T =
        kClass.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    private class Primitive(
        private val writer: (MicDataOutput, Any) -> Unit,
        private val reader: (MicDataInput) -> Any
    ) : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) = writer(output, value)
        override fun read(input: MicDataInput): Any = reader(input)
    }

    /** Size, then each element as an object, so elements may be null or known objects. */
    private class ArraySerializer(private val component: Class<*>) : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            val array = value as Array<*>
            output.writeInt(array.size)
            for (element in array) output.writeObject(element)
        }

        override fun read(input: MicDataInput): Any {
            val size = input.readInt()
            val array = java.lang.reflect.Array.newInstance(component, size)
            for (i in 0 until size) java.lang.reflect.Array.set(array, i, input.readObject(component))
            return array
        }
    }

    /** By constant name, so adding or reordering constants keeps stored values readable. */
    private class EnumSerializer(private val type: Class<*>) : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) =
            output.writeByteArray((value as Enum<*>).name.toByteArray(Charsets.UTF_8))

        override fun read(input: MicDataInput): Any {
            val name = String(input.readByteArray(), Charsets.UTF_8)
            return type.enumConstants.firstOrNull { (it as Enum<*>).name == name }
                ?: throw IllegalStateException("No constant $name in ${type.name}")
        }
    }

    private class SubtypeSerializer(private val subtypes: TagValueSubtypes) : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            val subtype = subtypes.value.firstOrNull { it.type.java == value.javaClass }
                ?: throw IllegalArgumentException("${value.javaClass.name} is not a listed subtype")
            output.writeByte(subtype.id)
            ownSerializer(subtype).write(output, value)
        }

        override fun read(input: MicDataInput): Any {
            val id = input.readByte().toInt()
            val subtype = subtypes.value.firstOrNull { it.id == id }
                ?: throw IllegalStateException("Unknown subtype id $id")
            return ownSerializer(subtype).read(input)
        }

        private fun ownSerializer(subtype: TagValueSubtype) = declared(subtype.type.java)
            ?: throw IllegalArgumentException("No serializer annotation on ${subtype.type.java.name}")
    }

    /** UTF-8 JSON, length-prefixed, written and read as the annotated type. */
    private class Json(private val type: Class<*>, private val mapper: ObjectMapper) : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) =
            output.writeByteArray(mapper.writerFor(type).writeValueAsBytes(value))

        override fun read(input: MicDataInput): Any = mapper.readValue(input.readByteArray(), type)
    }

    /** The alphabet, then the mutation ints. */
    private class MutationsSerializer : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            val mutations = value as Mutations<*>
            output.writeObject(mutations.alphabet)
            output.writeInt(mutations.size())
            for (i in 0 until mutations.size()) output.writeInt(mutations.getMutation(i))
        }

        @Suppress("UNCHECKED_CAST")
        override fun read(input: MicDataInput): Any {
            val alphabet = input.readObject(Alphabet::class.java) as Alphabet<Nothing>
            return Mutations(alphabet, *IntArray(input.readInt()) { input.readInt() })
        }
    }
}
