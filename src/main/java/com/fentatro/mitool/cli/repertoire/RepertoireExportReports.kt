/*
 * Prints the step reports stored in the footer of a *.raln or *.rvar container. It can also save
 * that same text to a file and write a JSON object keyed by step command. `run` first validates
 * `--step` against the known descriptors, then reads the footer through
 * `readRepertoireContainerFooter`, which picks a reader by file extension. It renders each
 * selected descriptor's reports into an in-memory buffer, so one string serves both stdout and
 * `--report`.
 */
package com.fentatro.mitool.cli.repertoire

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.ValidationException
import com.fentatro.mitool.cli.jsonReportFileOption
import com.fentatro.mitool.cli.reportFileOption
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import com.fentatro.search.Formats
import com.fentatro.search.JsonSupport
import com.fentatro.search.RalnReader
import com.fentatro.search.VariantFileReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * `export-reports` — prints the step reports carried in the footer. `--step X`
 * selects one command's reports; the default exports all of them.
 */
internal class RepertoireExportReports : CliktCommand(
    name = "export-reports",
    help = "Export the step reports carried in a *.raln / *.rvar footer (text and/or JSON)."
) {
    private val step by option("--step", help = "Export only this step's report (align, assemble, call-mutations, assign).")
    private val reportFile by reportFileOption()
    private val jsonReportFile by jsonReportFileOption()
    private val input by argument(help = "Input *.raln or *.rvar container.")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)

    override fun run() {
        // An unknown `--step` is rejected before the file is opened, and the message lists every
        // descriptor's command.
        if (step != null && RepertoireCommandDescriptor.findByCommand(step!!) == null) {
            throw ValidationException(
                "Unknown step '$step'. Known steps: " +
                        RepertoireCommandDescriptor.all.joinToString { it.command },
                false
            )
        }
        val footer = readFooter(input)
        // Only the first four descriptors of `all` are exported, kept in that order. With `--step`
        // set, at most one of them survives the filter.
        val wanted = RepertoireCommandDescriptor.all.take(4)
            .filter { step == null || it.command == step }
        val text = ByteArrayOutputStream().also { buf ->
            val out = Formats(PrintStream(buf), false)
            for (d in wanted) {
                // A step with several reports gets a header and a trailing blank line for each
                // report. A step with none prints nothing.
                for (r in footer.reports.reports(d)) {
                    out.writeLine("=== report: ${d.command} ===")
                    r.writeReport(out)
                    out.writeLine("")
                }
            }
        }.toString()
        print(text)
        if (reportFile != null) Files.writeString(reportFile!!, text)
        if (jsonReportFile != null) {
            // A step with exactly one report maps to that report object, and otherwise to the
            // list. Empty lists are then dropped, so `{align: [r1], assemble: []}` serializes as
            // `{"align": r1}`.
            val object_ = wanted.associate {
                val rs = footer.reports.reports(it)
                it.command to (if (rs.size == 1) rs.single() else rs)
            }.filterValues { (if (it is List<*>) it.isNotEmpty() else true) }
            Files.writeString(
                jsonReportFile!!,
                JsonSupport.objectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(object_)
            )
        }
    }

    private fun readFooter(path: Path): RepertoireFooter = readRepertoireContainerFooter(path)
}

/** Reads the footer of a *.raln or *.rvar container. */
internal fun readRepertoireContainerFooter(path: Path): RepertoireFooter =
    when {
        // The extension check is case-sensitive. Each reader is closed right after its footer is
        // taken, and any other suffix raises a ValidationException.
        path.fileName.toString().endsWith(".rvar") -> VariantFileReader(path).use { it.footer }
        path.fileName.toString().endsWith(".raln") -> RalnReader(path).use { it.footer }
        else -> throw ValidationException(
            "Unsupported container '${path.fileName}': expected a *.raln or *.rvar file."
        )
    }
