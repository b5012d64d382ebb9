/*
 * Writes a tag boundary key as a JSON field name in the colon-joined form that the key
 * deserializer splits at its last colon.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

class TagBoundaryKeyAsKeySerializer : JsonSerializer<TagBoundaryKey>() {
    override fun serialize(value: TagBoundaryKey, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeFieldName("${value.name}:${value.side}")
    }
}
