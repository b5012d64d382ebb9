/*
 * Declares the "repertoire" command that groups the pipeline commands.
 */
package com.fentatro.mitool.cli.repertoire

import com.github.ajalt.clikt.core.CliktCommand

class Repertoire : CliktCommand(
    name = "repertoire",
    help = "Reference-driven repertoire extraction (Synthetic Repertoire Profiler) pipeline commands.",
) {

    /**
     * Invoked alone, it does nothing.
     */
    override fun run() = Unit

}
