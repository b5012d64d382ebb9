/*
 * Clikt command that reads a --debug flag, copies it into the shared config, and, when set, sends
 * debug logging to standard output.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.output.CliktHelpFormatter
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.fentatro.app.logger

class MiTool : CliktCommand("mitool") {
    val debug: Boolean by option(
                "--debug"
            )
            .flag()

    init {
        context {
            helpFormatter = CliktHelpFormatter(showDefaultValues = true)
        }
    }

    /**
     * Finds a MiToolConfig in this or an enclosing context, or stores a new one here.
     */
    val config by ContextObject()

    override fun run() {
        config.debug = debug
        if (debug) {
            logger.debugDestination = logger.Destination.SystemOut
        }
    }
}
