package com.fentatro.app

import java.nio.file.Path

/** Invalid arguments or input given by the user. */
class ValidationException @JvmOverloads constructor(
    message: String,
    printStackTrace: Boolean = false
) : ApplicationException(message, printStackTrace) {
    companion object {
        fun require(condition: Boolean, message: () -> String) {
            if (!condition) throw ValidationException(message())
        }

        /** As [require], the exception printing its stack trace if [printStackTrace] is set. */
        fun require(condition: Boolean, printStackTrace: Boolean, message: () -> String) {
            if (!condition) throw ValidationException(message(), printStackTrace)
        }

        fun requireNotEmpty(values: Collection<*>, message: () -> String) = require(values.isNotEmpty(), message)

        fun requireEmpty(values: Collection<*>, message: () -> String) = require(values.isEmpty(), message)

        /** The one value all [values] share; more than one distinct value is an error. */
        fun <T> requireTheSame(values: Collection<T>, message: () -> String): T {
            val distinct = values.toSet()
            require(distinct.size == 1, message)
            return distinct.first()
        }

        fun <T> requireDistinct(values: Collection<T>, message: () -> String) =
            require(values.toSet().size == values.size, message)

        fun requireFileType(path: Path, vararg types: InputFileType) = require(types.any { path matches it }) {
            if (types.size == 1) "Require ${types.first()} file type, got $path"
            else "Require one of ${types.joinToString(", ")} file types, got $path"
        }
    }
}
