/*
 * Program entry point. It registers every subcommand under MiTool and runs the command line
 * through it. A ValidationException or ApplicationException is reported by printing its message to
 * standard error, plus the stack trace only in verbose mode, then the process exits with status 1.
 * Any other exception is not caught here.
 */
@file:JvmName("MainKt")

package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.subcommands
import com.fentatro.app.ApplicationException
import com.fentatro.app.ValidationException
import com.fentatro.app.logger
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    try {
        MiTool().subcommands(
            Parse.Cmd(),
            Filter(),
            TagStat(),
            ExportFastq(),
            RefineTags.Cmd(),
            Consensus.Cmd(),
            ProcessFastq(),
            FormatFastq(),
            CompressSequenceSet(),
            FilterByTagTable(),
            RndExportKMers(),
            com.fentatro.mitool.cli.Slice(),
            Sort(),
            ExportPreset(),
            Version()
        ).main(args)
    } catch (e: ValidationException) {
        System.err.println(e.message)
        // The stack trace is shown only when the logger is in verbose mode.
        if (logger.verbose) {
            e.printStackTrace()
        }
        // Both handled exception types end the process with the same status 1.
        exitProcess(1)
    } catch (e: ApplicationException) {
        System.err.println(e.message)
        if (logger.verbose) {
            e.printStackTrace()
        }
        exitProcess(1)
    }
}
