/*
 * Jackson serializer and deserializer for list properties whose JSON form can be null, a single
 * bare value or an array. The serializer collapses a list to the shortest of these forms, and the
 * deserializer expands any of them back into a List. contentType is set only by createContextual,
 * which copies the element type from the declared collection property into a fresh instance. So
 * deserialize depends on Jackson calling createContextual first.
 */
package com.fentatro.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import com.fasterxml.jackson.databind.type.CollectionType

internal class ObjectOrListSerializer {
    class Serializer : JsonSerializer<Any>() {
        override fun serialize(value: Any?, gen: JsonGenerator, serializers: SerializerProvider) {
            // Null or empty lists become JSON null and one-element lists become the bare element,
            // e.g. [5] writes 5 while [1, 2] writes [1, 2]; null reads back as an empty list.
            val list = value as List<*>?
            if (list.isNullOrEmpty())
                gen.writeNull()
            else if (list.size == 1)
                gen.writeObject(list[0])
            else {
                gen.writeStartArray()
                for (e in list)
                    gen.writeObject(e)
                gen.writeEndArray()
            }
        }
    }

    class Deserializer : JsonDeserializer<Any>(), ContextualDeserializer {
        private var contentType: JavaType? = null

        override fun createContextual(ctxt: DeserializationContext, property: BeanProperty): JsonDeserializer<*> {
            // Assumes the annotated property is declared as a collection type; any other type
            // fails this cast.
            val contentType = (property.type as CollectionType).contentType
            val deserializer = Deserializer()
            deserializer.contentType = contentType
            return deserializer
        }

        /**
         * Makes JSON null read back as an empty list instead of Kotlin null.
         */
        override fun getNullValue(ctxt: DeserializationContext): Any = emptyList<Any?>()

        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any? =
                when (p.currentToken) {
                    JsonToken.START_ARRAY ->
                        buildList<Any?> {
                            // Each element is read as the raw element class, so generic parameters
                            // of the element type are not applied.
                            while (p.nextToken() != JsonToken.END_ARRAY)
                                add(p.readValueAs(contentType!!.rawClass))
                        }
                    JsonToken.VALUE_NULL -> emptyList<Any?>()
                    else -> listOf(p.readValueAs(contentType!!.rawClass))
                }
    }
}
