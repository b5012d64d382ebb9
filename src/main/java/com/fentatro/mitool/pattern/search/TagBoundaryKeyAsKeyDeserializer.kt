/*
 * Turns a JSON key string back into a tag boundary key, using the last colon to separate name and
 * side.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fentatro.mitool.pattern.syntax.Side

class TagBoundaryKeyAsKeyDeserializer : KeyDeserializer() {
    override fun deserializeKey(key: String, ctxt: DeserializationContext): Any {
        // The last colon is used so that a name containing colons stays whole. A key with no colon
        // gives -1, and substring(0, -1) throws.
        val idx = key.lastIndexOf(':')
        return TagBoundaryKey(
            key.substring(0, idx),
            Side.valueOf(key.substring(idx + 1))
        )
    }
}
