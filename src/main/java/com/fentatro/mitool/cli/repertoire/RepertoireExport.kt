/*
 * Exports an *.rvar as tab-separated files. It loads every nt and aa variant, then passes them to
 * VariantExporter along with the parents and reading frames from the header. The exporter names
 * its files from the output prefix, and a count of what was exported is echoed afterwards.
 */
package com.fentatro.mitool.cli.repertoire

import cc.redberry.pipe.util.toList
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.search.VariantExporter
import com.fentatro.search.VariantFileReader
import java.nio.file.Path

class RepertoireExport : CliktCommand(
    name = "export",
    help = "Export variants, aa variants, abundances and the state matrix from a *.rvar as TSV.",
) {
    /**
     * Stays false unless the flag is given, and is passed as exportNt so the nucleotide state
     * matrix is included only on request.
     */
    private val ntStateMatrix: Boolean by option(
        "--nt-state-matrix", help = "Also emit the nucleotide state matrix (off by default)."
    ).flag()

    private val input: Path by argument(help = "Input *.rvar.").path(
        mustExist = true, canBeDir = false, mustBeReadable = true
    )
    /**
     * This is a plain string rather than a checked path, and the exporter appends its own suffixes
     * to it.
     */
    private val outputPrefix: String by argument(
        help = "Output path prefix (suffixes are appended)."
    )

    override fun run() {
        VariantFileReader(input).use { reader ->
            val variants = reader.variants().toList()
            val aaVariants = reader.aaVariants().toList()
            VariantExporter.exportVariants(
                path = outputPrefix,
                parents = reader.header.parents,
                parentFrames = reader.header.parentFrames,
                variants = variants,
                aaVariants = aaVariants,
                exportNt = ntStateMatrix,
                progressStage = "Exporting variants",
            )
            echo("Exported ${variants.size} nt variants, ${aaVariants.size} aa variants to $outputPrefix.*.tsv")
        }
    }
}
