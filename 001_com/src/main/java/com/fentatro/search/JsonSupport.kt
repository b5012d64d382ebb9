package com.fentatro.search

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** The shared Jackson mapper (with the Kotlin module) for parameter files. */
object JsonSupport {
    @JvmStatic
    val objectMapper: ObjectMapper = jacksonObjectMapper()

    @JvmStatic
    fun objectMapper(): ObjectMapper = objectMapper
}
