/*
 * Holds the ANSI sequence that resets all terminal attributes, including any ConsoleColor escape.
 */
package com.fentatro.qc

object ConsoleReset {
    val resetCode = "\u001b[0m"
}
