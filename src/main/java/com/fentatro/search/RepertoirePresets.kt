/*
 * Resolves repertoire parameter presets by name and applies string key-value overrides to a
 * parameter object through a JSON mapper.
 */
package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.mitool.repertoire.RepertoireParamsBundle

internal object RepertoirePresets {
    /**
     * Only "default" is registered, so getPreset throws for any other name.
     */
    private val presets: Map<String, RepertoireParamsBundle> = mapOf(
        "default" to RepertoireParamsBundle()
    )

    @JvmStatic
    fun getPreset(name: String): RepertoireParamsBundle {
        return presets[name] ?: throw ValidationException(
            "Unknown repertoire preset '" + name + "'. Known presets: " + presets.keys
        )
    }

    @JvmStatic
    fun <P : Any> applyOverrides(params: P, clazz: Class<P>, overrides: Map<String, String>): P {
        // With no overrides the same object comes back, without touching the mapper.
        if (overrides.isEmpty()) return params
        val configJson = JsonSupport.mapper()
        // A null result from the override routine becomes a ValidationException listing the
        // overrides.
        return ParameterOverrides.override(configJson, params, clazz, overrides)
            ?: throw ValidationException("Failed to apply parameter overrides: $overrides")
    }
}
