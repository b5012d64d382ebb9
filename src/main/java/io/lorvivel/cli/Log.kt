package io.lorvivel.cli

import com.fentatro.app.logger

/** Messages of the actions on stderr; `{}` in a message is replaced by the next argument. */
internal object log {
    fun info(message: String, vararg args: Any?) = logger.progress { format(message, args) }

    fun warn(message: String, vararg args: Any?) = logger.warn { format(message, args) }

    private fun format(message: String, args: Array<out Any?>): String {
        val parts = message.split("{}")
        return buildString {
            parts.forEachIndexed { i, part ->
                append(part)
                if (i < parts.size - 1) append(if (i < args.size) args[i].toString() else "{}")
            }
        }
    }
}
