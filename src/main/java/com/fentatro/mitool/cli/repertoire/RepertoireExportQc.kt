/*
 * Reads a *.rvar variant container, builds a QC report from it, writes that report as
 * pretty-printed JSON and as plain text next to a user-given path prefix, and prints the text to
 * stdout. `run` does all reading inside one `use` block: it loads every nucleotide variant (with a
 * progress report), every amino-acid variant and the latest call-mutations footer record, then
 * hands them to `RepertoireQc.buildReport`. The finished report is then serialized twice: once by
 * the shared Jackson mapper and once by `renderText`, whose output is both saved and printed.
 */
package com.fentatro.mitool.cli.repertoire

import cc.redberry.pipe.util.toList
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.qc.RepertoireQc
import com.fentatro.search.CountingPorts
import com.fentatro.search.EventDispatcher
import com.fentatro.search.JsonSupport
import com.fentatro.search.VariantFileReader
import java.nio.file.Files
import java.nio.file.Path

/** `export-qc` — writes a QC report (JSON and text) computed from a *.rvar. */
internal class RepertoireExportQc : CliktCommand(
    name = "export-qc",
    help = "Export QC (assignment buckets, frame-shift, synonymous replicates) from a *.rvar."
) {
    private val input by argument(help = "Input *.rvar.")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
    private val outputPrefix by argument(help = "Output path prefix (suffixes appended).")

    override fun run() {
        // Both variant streams are fully collected into lists before the block ends, because the
        // reader is closed when `use` returns.
        val report = VariantFileReader(input).use { io ->
            val variants = CountingPorts.limit(io.variants(), io.variantCount)
                .withProgressReport("Computing QC")
                .toList()
            val aaVariants = io.aaVariants().toList()
            // `findRecords` may return null and `lastOrNull` may find nothing, so `callMutations`
            // is null when the footer has no call-mutations record. When several exist, the last
            // one is used.
            val callMutations = EventDispatcher.findRecords(
                io.footer.reports,
                RepertoireCommandDescriptor.CallMutationsCmd
            )?.lastOrNull()
            RepertoireQc.buildReport(variants, aaVariants, callMutations)
        }

        // The prefix is made absolute only to find its parent directory. The files below still use
        // the raw prefix, which resolves against the same working directory. For example, prefix
        // `out/run1` creates `out/` and then writes `out/run1.qc.json` and `out/run1.qc.txt`.
        val output = Path.of(outputPrefix).toAbsolutePath().normalize()
        output.parent?.let { Files.createDirectories(it) }

        val jsonPath = Path.of("$outputPrefix.qc.json")
        Files.writeString(
            jsonPath,
            JsonSupport.objectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(report)
        )
        val textPath = Path.of("$outputPrefix.qc.txt")
        val text = renderText(report)
        Files.writeString(textPath, text)
        print(text)
    }

    private fun renderText(qc: RepertoireQc.Report): String {
        // Turns a fraction into a two-decimal percentage, e.g. 0.1234 becomes "12.34%".
        fun pct(f: Double): String = "%.2f%%".format(f * 100.0)
        return buildString {
            appendLine("Repertoire QC report")
            appendLine("nt variants:      ${qc.ntVariants}")
            appendLine("aa variants:      ${qc.aaVariants}")
            appendLine("total reads:      ${qc.totalReads}${if (qc.hasUmi) " (UMIs present)" else ""}")
            appendLine(
                "frame-shift:      ${qc.frameShiftVariants} variants, " +
                    "${qc.frameShiftReads} reads (${pct(qc.frameShiftReadFraction)})"
            )
            appendLine(
                "aa mutation-limit: ${qc.aaMutationsExceededVariants} variants, " +
                    "${qc.aaMutationsExceededReads} reads (${pct(qc.aaMutationsExceededReadFraction)})" +
                    if (qc.aaMutationsExceededDropped) " — removed from this container" else ""
            )
            val buckets = qc.assignment
            if (buckets != null) {
                appendLine("── assignment buckets (the primary readout) ──")
                // Buckets are printed in this fixed order. A missing key is skipped, and any key
                // outside these three is not printed.
                for (k in listOf("ASSIGNED", "UNASSIGNED", "AMBIGUOUS")) {
                    val b = buckets[k] ?: continue
                    appendLine("  %-10s %d variants, %d reads (%s)".format(k, b.variants, b.reads, pct(b.readFraction)))
                }
                // A null `novelReadFraction` is shown as 0.00%.
                appendLine(
                    "  novel (unassigned): ${qc.novelVariants} variants, " +
                        "${pct(qc.novelReadFraction ?: 0.0)} of total abundance"
                )
            } else {
                appendLine("assignment: not run (no known set)")
            }
            appendLine("synonymous-replicate histogram (ntVariantCount -> #aa variants):")
            // Rows follow the map's own iteration order. `%3d` right-aligns each replicate count
            // to width 3.
            for ((k, v) in qc.synonymousReplicateHistogram) appendLine("  %3d: %d".format(k, v))
        }
    }
}
