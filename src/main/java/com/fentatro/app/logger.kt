package com.fentatro.app

import java.io.PrintStream

/** Console logger: reports and warnings go to stderr, debug output to [debugDestination]. */
object logger {
    enum class Destination(val stream: () -> PrintStream?) {
        None({ null }),
        SystemOut({ System.out }),
        SystemErr({ System.err })
    }

    /** Stack traces of handled errors are printed. */
    var verbose: Boolean = false

    var debugDestination: Destination = Destination.None

    fun debug(message: () -> String) {
        debugDestination.stream()?.println(message())
    }

    fun warn(message: () -> String) = System.err.println("WARNING: " + message())

    fun progress(message: () -> String) = System.err.println(message())

    fun report(message: Any) = System.err.println(message)
}
