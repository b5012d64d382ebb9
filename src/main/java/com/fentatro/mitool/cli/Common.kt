/*
 * Shared Clikt option definitions, so mitool commands declare their report, thread and stdout
 * options the same way.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.validate
import com.github.ajalt.clikt.parameters.options.transformAll
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path

/**
 * canBeDir = false makes Clikt reject a path that names an existing directory, and the same holds
 * for the JSON report option below.
 */
fun CliktCommand.reportFileOption() = option(
    "-r", "--report",
    help = "Human readable report file. If file already exists, it will be overwritten."
).path(canBeDir = false)

fun CliktCommand.jsonReportFileOption() = option(
    "-j", "--json-report",
    help = "JSON formatted report file. If file already exists, it will be overwritten."
).path(canBeDir = false)

/**
 * When the option is given several times, the last value wins, so "-t 2 -t 4" yields 4; when it is
 * absent, the value is the processor count. The empty defaultForHelp keeps help from showing a
 * machine-specific number, and validation rejects zero or negative counts.
 */
fun CliktCommand.threadsOption() = option("-t", "--threads", help = "Number of processing threads.")
    .int()
    .transformAll(defaultForHelp = "") { it.lastOrNull() ?: Runtime.getRuntime().availableProcessors() }
    .validate { if (it <= 0) fail("-t / --threads must be positive") }

/** Shared `--no-stdout-report` flag. It only controls the stdout report;
 *  `--report` / `--json-report` files are still written. */
fun CliktCommand.noStdoutReportOption() = option(
    "--no-stdout-report",
    help = "Do not print the final report to stdout. --report / --json-report files are still written."
).flag()
