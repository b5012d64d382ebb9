/*
 * Root command that makes help text show default values and, with --debug, sends debug logging to
 * standard output.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.context
import com.github.ajalt.clikt.output.CliktHelpFormatter
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.fentatro.app.logger

class MiTool : CliktCommand(name = "mitool") {
    init {
        context {
            helpFormatter = CliktHelpFormatter(showDefaultValues = true)
        }
    }

    val debug: Boolean by option("--debug")
        .flag()

    /**
     * Clikt runs the parent command before the chosen subcommand, so the debug destination is set
     * before any subcommand's work starts.
     */
    override fun run() {
        when {
            debug -> logger.debugDestination = logger.Destination.SystemOut
        }
    }
}
