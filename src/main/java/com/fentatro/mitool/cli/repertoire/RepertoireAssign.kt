/*
 * Defines the command that matches the variants of an input container against nucleotide and/or
 * amino-acid known-variant sets and writes a new container with the results. Parameters come from
 * a preset, then -O overrides, then --budget. Known sets are read, combined into a DesignedLibrary
 * and written beside the output before any input is read. Input variants are assigned in one call,
 * and the output gets the input header and footer, each extended with this step and its report,
 * which is also printed.
 */
package com.fentatro.mitool.cli.repertoire

import cc.redberry.pipe.util.toList
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.mitool.cli.jsonReportFileOption
import com.fentatro.mitool.cli.reportFileOption
import com.fentatro.mitool.cli.writeToStdoutAndTo
import com.fentatro.mitool.repertoire.AssignParams
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.assign.RepertoireAssignReport
import com.fentatro.search.DesignedLibrary
import com.fentatro.search.KnownSetFiles
import com.fentatro.search.RepertoirePresets
import com.fentatro.search.RepertoireWriter
import com.fentatro.search.VariantFileReader
import com.fentatro.util.VersionInfo

/**
 * The help text lists the options, but at least one known-set file must be supplied; run checks
 * this only after resolving the parameters.
 */
class RepertoireAssign : CliktCommand(
    name = "assign",
    help = "Match variants against a known-variant set → enriched variant container (*.rvar)."
) {
    private val knownFile by option("--known", help = "Known-variant set TSV (Sequence + ID columns; nt). nt and/or aa required.")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
    private val knownAaFile by option("--known-aa", help = "Known-variant set TSV (Sequence + ID columns; amino-acid). nt and/or aa required.")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
    private val preset by option("--preset", help = "Parameter preset.").default("default")
    /**
     * Collects repeated -Okey=value flags into a map that is applied to the preset's assign
     * parameters.
     */
    private val overrides by option("-O", help = "Override assign params, e.g. -Obudget=1 or -OallowNovel=false.").associate()
    /**
     * Applied after the -O overrides, so --budget 2 wins over -Obudget=1.
     */
    private val budget by option("--budget", help = "Shortcut for -Obudget (edit-distance budget; v1 default 0 = exact).").int()
    private val sequenceColumn by option("--sequence-column", help = "Default Sequence column for both --known (nt) and --known-aa (case-insensitive).").default("Sequence")
    private val idColumn by option("--id-column", help = "Default Id column for both --known (nt) and --known-aa (case-insensitive).").default("ID")
    /**
     * The four per-type column options are null unless given; run falls back to --sequence-column
     * and --id-column.
     */
    private val ntSequenceColumn by option("--nt-sequence-column", help = "Sequence column for the --known (nt) TSV (case-insensitive). Defaults to --sequence-column.")
    private val ntIdColumn by option("--nt-id-column", help = "Id column for the --known (nt) TSV (case-insensitive). Defaults to --id-column.")
    private val aaSequenceColumn by option("--aa-sequence-column", help = "Sequence column for the --known-aa TSV (case-insensitive). Defaults to --sequence-column.")
    private val aaIdColumn by option("--aa-id-column", help = "Id column for the --known-aa TSV (case-insensitive). Defaults to --id-column.")
    private val reportFile by reportFileOption()
    private val jsonReportFile by jsonReportFileOption()
    private val input by argument(help = "Input *.rvar.").path(mustExist = true, canBeDir = false, mustBeReadable = true)
    private val output by argument(help = "Output *.rvar with assignment.").path()

    override fun run() {
        // The preset supplies the base AssignParams and the override map is applied on top by key.
        var params = RepertoirePresets.applyOverrides(
            RepertoirePresets.getPreset(preset).assign, AssignParams::class.java, overrides,
        )
        budget?.let { params = params.copy(budget = it) }
        // Only warns; a positive budget still runs.
        if (params.budget > 0) System.err.println(
            "WARNING: budget > 0 is experimental in v1 — the minimum-inter-variant-distance accuracy guard is not yet enforced. Use budget 0 (exact) for production."
        )
        // Throws IllegalArgumentException when neither file was given, before any file is read.
        require(knownFile != null || knownAaFile != null) { "Supply at least one of --known (nt) or --known-aa (aa)." }

        // With only --id-column Name, the nt set is read with columns Sequence and Name; adding
        // --nt-id-column Tag makes it Sequence and Tag.
        val ntKnownSets = knownFile?.let {
            KnownSetFiles.readNucleotideKnownSet(
                it, ntSequenceColumn ?: sequenceColumn, ntIdColumn ?: idColumn
            )
        }
        val aaKnownSets = knownAaFile?.let {
            KnownSetFiles.readAminoAcidKnownSet(
                it, aaSequenceColumn ?: sequenceColumn, aaIdColumn ?: idColumn
            )
        }
        // Either set may be null here; the resolved budget is passed on to the library.
        val designed = DesignedLibrary(ntKnownSets, aaKnownSets, params.budget)
        // Known sets are written next to the output, using its path without the .rvar extension as prefix
        KnownSetFiles.writeKnownSets(designed, output.toString().removeSuffix(".rvar"))

        // The reader stays open through writing because the output header and footer are built
        // from its header and footer.
        VariantFileReader(input).use { rnd ->
            val result = designed.assign(rnd.variants().toList(), rnd.aaVariants().toList(), "Assigning")
            val report = RepertoireAssignReport(
                knownNtEntries = designed.ntCount,
                duplicateNtSequencesCollapsed = designed.ntCount - designed.ntIndexSize,
                knownAaEntries = designed.aaCount,
                aaDerivedFromNt = designed.ntOnly,
                distinctAaEntries = designed.uniqueAaCount,
                budget = params.budget,
                ntAssigned = result.assignedStats.toReportBucket(),
                ntUnassigned = result.unassignedStats.toReportBucket(),
                ntAmbiguous = result.ambiguousStats.toReportBucket(),
                aaAssigned = result.aaAssigned, aaUnassigned = result.aaUnassigned, aaAmbiguous = result.aaAmbiguous,
                inputFiles = listOf(input.toString()), outputFiles = listOf(output.toString()),
                version = VersionInfo.getVersionInfoForArtifact("mitool").shortestVersionString,
            )
            // Written in order: header with the assign step and params, nt variants, aa variants,
            // then footer carrying the report.
            RepertoireWriter(output).use { w ->
                w.writeHeader(rnd.header.addStep(RepertoireCommandDescriptor.AssignCmd, params))
                result.variants.forEach { w.writeVariant(it) }
                result.aaVariants.forEach { w.writeAaVariant(it) }
                w.setFooter(rnd.footer.addReport(RepertoireCommandDescriptor.AssignCmd, report))
            }
            // Runs after the writer's use block has closed the output file.
            report.writeToStdoutAndTo(reportFile, jsonReportFile)
        }
    }

    /**
     * Copies a tally's count and total into the report's bucket type.
     */
    private fun DesignedLibrary.Tally.toReportBucket() = RepertoireAssignReport.Bucket(count, total)
}
