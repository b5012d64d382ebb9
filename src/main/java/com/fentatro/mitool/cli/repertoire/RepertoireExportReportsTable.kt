/*
 * Builds one TSV from many repertoire containers: each input's footer is read, the first report of
 * each step goes into a ReportTable.ReportEntry, and ReportTable renders all entries together.
 * Rows keep input order, and the text goes to stdout or the chosen file.
 */
package com.fentatro.mitool.cli.repertoire

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.search.ReportTable
import java.nio.file.Files
import java.nio.file.Path

class RepertoireExportReportsTable : CliktCommand(
    name = "export-reports-table",
    help = "Tabulate step reports across many *.raln/*.rvar files → one TSV row per file.",
) {
    private val output by option("-o", "--output", help = "Output TSV (stdout if omitted).")
        .path(canBeDir = false)
    private val noHeader by option("--no-header", help = "Omit the header line.").flag()
    private val inputs: List<Path> by argument(help = "Input *.raln / *.rvar containers.")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true).multiple(required = true)

    override fun run() {
        val entries = inputs.map { input ->
            val reports = readRepertoireContainerFooter(input).reports
            // A step missing from a footer gives null through firstOrNull; if a step occurs more
            // than once, only its first report is kept. The source is the bare file name, so
            // same-named inputs in different folders give rows with the same source.
            ReportTable.ReportEntry(
                source = input.fileName.toString(),
                align = reports.reports(RepertoireCommandDescriptor.AlignCmd).firstOrNull(),
                assemble = reports.reports(RepertoireCommandDescriptor.AssembleCmd).firstOrNull(),
                callMutations = reports.reports(RepertoireCommandDescriptor.CallMutationsCmd).firstOrNull(),
                assign = reports.reports(RepertoireCommandDescriptor.AssignCmd).firstOrNull(),
            )
        }
        val content = ReportTable.render(entries, noHeader)
        val out = output
        if (out == null) print(content) else {
            // The path is made absolute first, so a bare name such as out.tsv still has the
            // working folder as its parent, which createDirectories then ensures exists.
            out.toAbsolutePath().normalize().parent?.let { Files.createDirectories(it) }
            Files.writeString(out, content)
        }
    }
}
