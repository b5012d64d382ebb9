/*
 * Picks the whitelist form from the JSON shape: a string becomes an address whitelist, an array
 * becomes literal sequences, and anything else throws IllegalArgumentException.
 */
package com.fentatro.mitool.pattern

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class WhitelistDeserializer : JsonDeserializer<Whitelist>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): Whitelist {
        val node: JsonNode = parser.readValueAsTree()
        return when {
            node.isTextual -> WhitelistFromAddress(node.asText())
            // Array elements are read as text, keeping their order.
            node.isArray -> ImmediateWhitelist(node.map { it.asText() })
            else -> throw IllegalArgumentException("Can't determine whitelist type.")
        }
    }
}
