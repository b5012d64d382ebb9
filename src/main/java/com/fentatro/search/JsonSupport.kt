package com.fentatro.search

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/** The shared Jackson mapper (with the Kotlin module) for parameter files. */
object JsonSupport {
    @JvmStatic
    val objectMapper: ObjectMapper = jacksonObjectMapper()

    @JvmStatic
    fun objectMapper(): ObjectMapper = objectMapper

    /** Same as [objectMapper]. */
    @JvmStatic
    fun mapper(): ObjectMapper = objectMapper

    /** A new mapper with the Kotlin module over [factory] (JSON by default; a YAMLFactory reads YAML). */
    @JvmStatic
    @JvmOverloads
    fun createObjectMapper(factory: JsonFactory = JsonFactory()): ObjectMapper =
        ObjectMapper(factory).registerKotlinModule()
}
