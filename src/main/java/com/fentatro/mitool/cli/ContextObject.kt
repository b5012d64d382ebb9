package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegate used as `by ContextObject()` so commands in one invocation share a single MiToolConfig.
 */
class ContextObject : ReadOnlyProperty<CliktCommand, MiToolConfig> {
    override fun getValue(
        thisRef: CliktCommand,
        property: KProperty<*>
    ): MiToolConfig {
        val currentContext = thisRef.currentContext
        // Reuse a config from this or an enclosing context; otherwise store a new one here
        val cyclon = generateSequence(currentContext) { it.parent }
                .mapNotNull { it.obj as? MiToolConfig }
                .firstOrNull()
                ?: MiToolConfig().also { currentContext.obj = it }
        return cyclon
    }
}
