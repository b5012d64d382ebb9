/*
 * Writes an IntListKey as a JSON field name by joining its integers with commas, so [3, 5] becomes
 * "3,5", which the deserializer splits back.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

class IntListKeySerializer : JsonSerializer<IntListKey>() {
    override fun serialize(value: IntListKey, generator: JsonGenerator, provider: SerializerProvider) {
        generator.writeFieldName(value.list.joinToString(",") { it.toString() })
    }
}
