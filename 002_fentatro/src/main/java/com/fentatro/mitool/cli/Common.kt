/*
 * Adds a shared -r/--report option to a Clikt command, parsed as a path that must not be a
 * directory.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path

fun CliktCommand.reportFileOption() =
    option("-r", "--report",
        help = "Human readable report file. If file already exists, it will be overwritten.")
        .path(canBeDir = false)
