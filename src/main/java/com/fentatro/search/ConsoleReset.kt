/*
 * Holds the ANSI escape sequence that resets terminal colours and attributes.
 */
package com.fentatro.search

object ConsoleReset {
    @JvmStatic
    val resetCode = "\u001B[0m"
}
