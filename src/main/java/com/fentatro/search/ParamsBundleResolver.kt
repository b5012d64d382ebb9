package com.fentatro.search

import com.fasterxml.jackson.databind.ObjectMapper

/** Looks up preset bundles of type [B] by name. */
interface ParamsBundleResolver<B> {
    /** True for presets read from outside the program (they are embedded when a spec is packed). */
    fun isExternalPreset(presetName: String): Boolean

    fun resolvePreset(name: String): B
}

/** Where the bundle helpers get their Jackson mapper. */
object ParamsBundleFactories {
    @JvmStatic
    val objectMapper: ObjectMapper get() = JsonSupport.objectMapper
}

/** The mapper used to print parameters. */
internal fun mapper(): ObjectMapper = ParamsBundleFactories.objectMapper
