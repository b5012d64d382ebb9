package com.fentatro.search

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

/** Changes fields of an object given as dotted JSON paths (`-O a.b=value`). */
object ObjectOverrider {
    /**
     * A copy of [value] (read back as [type]) with each `path=value` of [overrides] written into its
     * JSON form. A value that parses as JSON is used as such, any other as a string. Null if a path
     * does not name an existing field.
     */
    @JvmStatic
    fun <T> override(mapper: ObjectMapper, value: T, type: Class<out T>, overrides: Map<String, String>): T? {
        val tree: JsonNode = mapper.valueToTree(value)
        for ((path, text) in overrides) {
            val names = path.split('.')
            var node: JsonNode = tree
            for (name in names.dropLast(1)) node = node.get(name) ?: return null
            val field = names.last()
            if (node !is ObjectNode || !node.has(field)) return null
            node.set<JsonNode>(field, parse(mapper, text))
        }
        return mapper.treeToValue(tree, type)
    }

    private fun parse(mapper: ObjectMapper, text: String): JsonNode =
        try {
            mapper.readTree(text) ?: TextNode(text)
        } catch (e: JsonProcessingException) {
            TextNode(text)
        }
}
