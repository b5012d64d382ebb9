package com.fentatro.app

/**
 * A fatal error with a message for the user. `main` prints the message and exits with status 1;
 * the stack trace is printed only in verbose mode.
 */
open class ApplicationException @JvmOverloads constructor(
    message: String,
    val printStackTrace: Boolean = true
) : RuntimeException(message) {
    companion object {
        /** The one value all [values] share; more than one distinct value is an error. */
        fun <T> checkTheSame(values: Collection<T>, message: () -> String): T {
            val distinct = values.toSet()
            if (distinct.size != 1) throw ApplicationException(message())
            return distinct.first()
        }

        /** Fails when any value occurs more than once. */
        fun <T> checkDistinct(values: Collection<T>, message: () -> String) {
            if (values.toSet().size != values.size) throw ApplicationException(message())
        }
    }
}
