/*
 * Turns the nucleotide variants of an *.rvar into amino-acid variants and writes them to a new
 * *.rvar. The call-mutation parameters start from a named preset, and any -O overrides are applied
 * on top. VariantAaTranslator uses those parameters and the parents from the input header to build
 * a VariantBatch. That batch feeds both the output file and a summary report. The output is
 * written in a fixed order: header, nt variants, aa variants, footer. The report is embedded in
 * the footer and printed once the writer is closed.
 */
package com.fentatro.mitool.cli.repertoire

import cc.redberry.pipe.util.toList
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.mitool.cli.jsonReportFileOption
import com.fentatro.mitool.cli.reportFileOption
import com.fentatro.mitool.cli.writeToStdoutAndTo
import com.fentatro.mitool.repertoire.CallMutationsParams
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.callmutations.RepertoireCallMutationsReport
import com.fentatro.search.RepertoirePresets
import com.fentatro.search.VariantAaTranslator
import com.fentatro.search.VariantBatch
import com.fentatro.search.VariantFileReader
import com.fentatro.search.RepertoireWriter
import com.fentatro.util.VersionInfo
import java.nio.file.Path

class RepertoireCallMutations : CliktCommand(
    name = "call-mutations",
    help = "Translate nt variants, form aa variants (nt→aa grouping), apply the frame-shift guard → enriched variant container (*.rvar).",
) {
    /**
     * Names the preset whose callMutations section is the base that the -O overrides change; it
     * falls back to "default" when not given.
     */
    private val preset by option("--preset", help = "Parameter preset.")
        .default("default")

    /**
     * Each repeated -Okey=value is collected into this map, and RepertoirePresets.applyOverrides
     * applies it to CallMutationsParams.
     */
    private val overrides: Map<String, String> by option(
        "-O", help = "Override call-mutations params, e.g. -OframeShiftAaThreshold=8, -OframeShiftMode=TRIPLET, -OmaxAaMutations=5 or -OmaxAaMutationFraction=0.1. Add -OdropAaMutationsExceeded=true to remove the gated nt variants instead of flagging them (read fractions will be recalculated)."
    ).associate()

    private val reportFile by reportFileOption()
    private val jsonReportFile by jsonReportFileOption()

    private val input: Path by argument(help = "Input *.rvar (from assemble).")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
    private val output: Path by argument(help = "Output *.rvar with the aa section populated.").path()

    override fun run() {
        // The reader stays open around the whole write, because its header and footer are still
        // read inside the writer block.
        VariantFileReader(input).use { reader ->
            val params = RepertoirePresets.applyOverrides(
                RepertoirePresets.getPreset(preset).callMutations,
                CallMutationsParams::class.java, overrides
            )
            val translator = VariantAaTranslator(reader.header.parents, params)
            // All variants are loaded into memory, since the translator takes the whole list and
            // the report needs its size.
            val variants = reader.variants().toList()
            val batch = translator.buildAaVariants(variants, "Calling mutations")
            // The report is built before any output is written, so it can go into the footer and
            // also be printed afterwards.
            val report = buildReport(
                translator = translator,
                variantCount = variants.size,
                batch = batch,
                params = params,
            )
            RepertoireWriter(output).use { writer ->
                writer.writeHeader(
                    reader.header.addStep(
                        RepertoireCommandDescriptor.CallMutationsCmd, params
                    )
                )
                // These nt variants come from the batch rather than the input list, so the batch
                // decides what reaches the output.
                for (variant in batch.variants) writer.writeVariant(variant)
                for (aaVariant in batch.aaVariants) writer.writeAaVariant(aaVariant)
                // The footer is set last, after all nt and aa variants have been written, and it
                // carries the input footer plus this command's report.
                writer.setFooter(
                    reader.footer.addReport(
                        RepertoireCommandDescriptor.CallMutationsCmd, report
                    )
                )
            }
            // This runs after the writer block, so the output file is already closed when the
            // report is written to stdout and the report files.
            report.writeToStdoutAndTo(reportFile, jsonReportFile)
        }
    }

    private fun buildReport(
        translator: VariantAaTranslator, variantCount: Int, batch: VariantBatch,
        params: CallMutationsParams,
    ): RepertoireCallMutationsReport {
        // The key is how many nt variants make up an aa variant, and the value is how many aa
        // variants have that count. For example, counts 1, 1 and 3 give {1=2, 3=1}, with keys in
        // ascending order.
        val histogram = sortedMapOf<Int, Int>()
        for (aaVariant in batch.aaVariants)
            histogram.merge(aaVariant.ntVariantCount, 1, Int::plus)
        // The in-frame count is the input count minus the frame-shifted count, so 100 input and 7
        // frame-shifted give 93. Synonymous replicates are aa variants backed by more than one nt
        // variant, which matches the histogram entries with keys above 1.
        return RepertoireCallMutationsReport(
            readingFrameByParent = translator.parentFrames, inputNtVariants = variantCount,
            frameShiftedVariants = batch.frameShifts, inFrameNtVariants = variantCount - batch.frameShifts.toInt(),
            aaMutationsExceededVariants = batch.numberOfExceedAaMutations,
            aaMutationsExceededReads = batch.readsWithExceedAaMutations,
            aaMutationsExceededMolecules = batch.moleculesWithExceedAaMutations,
            aaMutationsExceededDropped = params.dropAaMutationsExceeded, aaVariants = batch.aaVariants.size,
            aaVariantsWithSynonymousReplicates = batch.aaVariants.count { it.ntVariantCount > 1 },
            synonymousReplicateHistogram = histogram,
            inputFiles = listOf(input.toString()), outputFiles = listOf(output.toString()),
            version = VersionInfo.getVersionInfoForArtifact("mitool").shortestVersionString,
        )
    }
}
