/*
 * Command-line subcommand that reads aligned fragments from an input container, feeds each into a
 * variant assembler, and writes the resulting variants to an output container. Assembly settings
 * start from a named preset, and the -O key=value pairs are then applied on top. Control runs in
 * this order: open the reader, build the params, add every fragment, assemble, build the report,
 * write the header, variants and footer, then print the report. The output header and footer are
 * the input's, with this step and its report appended.
 */
package com.fentatro.mitool.cli.repertoire

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.mitool.cli.jsonReportFileOption
import com.fentatro.mitool.cli.reportFileOption
import com.fentatro.mitool.cli.writeToStdoutAndTo
import com.fentatro.mitool.repertoire.AssembleParams
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.assemble.RepertoireAssembleReport
import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.search.CountingPorts
import com.fentatro.search.RalnReader
import com.fentatro.search.RepertoirePresets
import com.fentatro.search.RepertoireWriter
import com.fentatro.search.VariantAssembler
import com.fentatro.search.VariantAssemblyResult
import com.fentatro.util.VersionInfo

class RepertoireAssemble : CliktCommand(
    help = "Collapse aligned fragments (*.raln) into nucleotide variants + abundance → variant container (*.rvar).",
    name = "assemble",
) {
    /**
     * The named preset's assemble section is the base for every parameter that no -O entry
     * overrides.
     */
    private val preset by option("--preset", help = "Parameter preset.").default("default")
    /**
     * associate() gathers the repeated -Okey=value flags into a map, which applyOverrides applies
     * to AssembleParams.
     */
    private val overrides by option(
        "-O",
        help = "Override assemble params, e.g. -OminVariantQuality=-1 to disable the variant quality gate, " +
                "-OminVariantReads=3 to require 3 reads per variant.",
    ).associate()
    private val reportFile by reportFileOption()
    private val jsonReportFile by jsonReportFileOption()

    /**
     * Clikt checks that the path exists, is not a directory and is readable before run() starts.
     */
    private val input by argument(help = "Input *.raln alignment container.")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
    /**
     * The output path has no existence or type checks.
     */
    private val output by argument(help = "Output *.rvar variant container.").path()

    override fun run() {
        // The reader stays open until the writer is done, because the output header and footer are
        // built from the reader's header and footer.
        RalnReader(input).use { reader ->
            val params = RepertoirePresets
                .applyOverrides(RepertoirePresets.getPreset(preset).assemble, AssembleParams::class.java, overrides)
            // Both thresholds come from the merged params and are copied into the report, so the
            // report shows the values actually used.
            val assembler = VariantAssembler(
                reader.header.parents,
                params.minVariantQuality,
                params.minVariantReads,
                VariantAssembler.fromSchema(reader.header.tagsInfo),
            )
            val stream = reader.file.openPort(AlignedFragment::class.java, reader.dataStart, 3)
            // The fragment stream is capped at reader.recordCount, so reading stops after the last fragment.
            val aligned = CountingPorts.limit(stream, reader.recordCount).withProgressReport("Assembling variants")
            while (true) {
                // A null from take() ends the input. Every fragment must be added before
                // assemble() is called.
                val fragment = aligned.take() ?: break
                assembler.add(fragment)
            }
            // The result holds the kept variants and the counters for reads and variants dropped
            // by each filter, which buildReport reads.
            val t = assembler.assemble()
            // The report is built before writing because the footer embeds it.
            val report = buildReport(reader.header.parents.size, t, params)

            RepertoireWriter(output).use { writer ->
                writer.writeHeader(reader.header.addStep(RepertoireCommandDescriptor.AssembleCmd, params))
                for (v in t.variants) writer.writeVariant(v)
                writer.setFooter(reader.footer.addReport(RepertoireCommandDescriptor.AssembleCmd, report))
            }
            // This runs after the writer has closed, so the report is printed only once the output
            // file is complete.
            report.writeToStdoutAndTo(reportFile, jsonReportFile)
        }
    }

    /**
     * Builds the report only from its arguments and the command's input and output paths.
     */
    private fun buildReport(
        inputCount: Int,
        t: VariantAssemblyResult,
        params: AssembleParams,
    ): RepertoireAssembleReport {
        val variants = t.variants
        // This counts reads only in variants that passed both filters.
        val variantsReadCount = variants.sumOf { it.readCount }
        val byMuts = sortedMapOf<Int, Int>()
        // This counts variants per mutation count, in ascending order of key. For example,
        // variants with 0, 2 and 2 mutations give {0=1, 2=2}.
        for (v in variants) byMuts.merge(v.ntMutations.size(), 1, Int::plus)
        // Variants with no nucleotide mutations are reported as wild type, both by count and by
        // their reads.
        val zero = variants.filter { it.ntMutations.size() == 0 }
        // readConservation is true when every read is accounted for. For example, 100 total reads,
        // 5 removed by quality and 3 removed by count need exactly 92 reads in variants.
        return RepertoireAssembleReport(
            parents = inputCount,
            inputFragments = t.totalReads,
            ntVariants = variants.size,
            readsInVariants = variantsReadCount,
            readConservation = variantsReadCount == t.totalReads - t.qualityFilteredReads - t.readsFilteredByCount,
            minVariantQuality = params.minVariantQuality,
            lowQualityVariants = t.qualityFilteredVariants,
            minVariantReads = params.minVariantReads,
            lowCoverageReads = t.readsFilteredByCount,
            lowCoverageVariants = t.variantsFilteredByCount,
            wtVariants = zero.size,
            wtReads = zero.sumOf { it.readCount },
            mutationCountHistogram = byMuts,
            inputFiles = listOf(input.toString()),
            outputFiles = listOf(output.toString()),
            version = VersionInfo.getVersionInfoForArtifact("mitool").shortestVersionString,
        )
    }
}
