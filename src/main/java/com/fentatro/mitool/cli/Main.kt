/*
 * Entry point that builds the command tree and hands the arguments to Clikt. MiTool is the root,
 * and the repertoire commands are nested under Repertoire, so they are invoked as a second level
 * below it. ValidationException and ApplicationException are caught the same way: the message goes
 * to standard error, the stack trace is printed only in verbose logging mode, and the process
 * exits with status 1. Any other exception is not caught here.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.subcommands
import com.fentatro.app.ApplicationException
import com.fentatro.app.ValidationException
import com.fentatro.app.logger
import com.fentatro.mitool.cli.repertoire.Repertoire
import com.fentatro.mitool.cli.repertoire.RepertoireAlign
import com.fentatro.mitool.cli.repertoire.RepertoireAnalyze
import com.fentatro.mitool.cli.repertoire.RepertoireAssemble
import com.fentatro.mitool.cli.repertoire.RepertoireAssign
import com.fentatro.mitool.cli.repertoire.RepertoireCallMutations
import com.fentatro.mitool.cli.repertoire.RepertoireExport
import com.fentatro.mitool.cli.repertoire.RepertoireExportQc
import com.fentatro.mitool.cli.repertoire.RepertoireExportReports
import com.fentatro.mitool.cli.repertoire.RepertoireExportReportsTable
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
            Slice(), Sort(),
            Search(),
            SearchAll(),
            ExportPreset(),

            Repertoire()
                .subcommands(
                    RepertoireAlign(),
                    RepertoireAssemble(),
                    RepertoireCallMutations(),
                    RepertoireAssign(),

                    RepertoireExport(),
                    RepertoireExportQc(),
                    RepertoireExportReports(),
                    RepertoireExportReportsTable(),
                    RepertoireAnalyze()
                ),

            Version()
        ).main(args)

    } catch (e: ValidationException) {
        System.err.println(e.message)
        if (logger.verbose)
            e.printStackTrace()
        exitProcess(1)
    } catch (e: ApplicationException) {
        System.err.println(e.message)
        if (logger.verbose)
            e.printStackTrace()
        exitProcess(1)
    }
}
