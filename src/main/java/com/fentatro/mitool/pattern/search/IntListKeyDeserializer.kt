/*
 * Parses a comma-joined key such as "3,5" back to an IntListKey; a part that is not an integer
 * throws NumberFormatException.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

class IntListKeyDeserializer : KeyDeserializer() {
    override fun deserializeKey(s: String, context: DeserializationContext): Any = IntListKey(s.split(",").map { it.toInt() })
}
