/*
 * Command-line step that aligns reads from a .mic file to parent sequences and writes the aligned
 * fragments to a .raln container. It reads the parents, builds alignment parameters from a preset
 * plus -O overrides, and wraps them in a FragmentAligner. Records are streamed through that
 * aligner on several threads while counters are tallied. The header, holding the parents, the
 * input tag layout and this step's parameters, is written before any fragment. A footer carrying
 * the summary report is written only after the stream is drained. Reads that fail to align are
 * counted by reason and are not written.
 */
package com.fentatro.mitool.cli.repertoire

import cc.redberry.pipe.OutputPort
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.ValidationException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.cli.jsonReportFileOption
import com.fentatro.mitool.cli.reportFileOption
import com.fentatro.mitool.cli.threadsOption
import com.fentatro.mitool.cli.writeToStdoutAndTo
import com.fentatro.mitool.repertoire.AlignParams
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.align.FragmentAligner
import com.fentatro.mitool.repertoire.align.RepertoireAlignReport
import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.tag.TagType
import com.fentatro.search.MicRecordReader
import com.fentatro.search.ParentAligner
import com.fentatro.search.ParentSequenceReader
import com.fentatro.search.RalnWriter
import com.fentatro.search.RepertoirePresets
import com.fentatro.search.SequenceProviders
import com.fentatro.util.VersionInfo

/**
 * Aligns each .mic read to parent sequences with kAligner2 (whole-parent semi-global)
 * and merges overlapping mates, writing an alignment container (.raln).
 *
 * The read payload is taken from tags of type [TagType.Targets].
 */
class RepertoireAlign : CliktCommand(
    name = "align",
    help = "Align reads (*.mic) to parent sequences with kAligner2 (whole-parent semi-global), merging overlapping mates → alignment container (*.raln)."
) {
    /**
     * Must name an existing, readable regular file. These parents feed the aligner, the output
     * header and the per-parent counts.
     */
    private val parentsFile by option("--parents", help = "FASTA of parent (alignment-reference) sequences.")
        .path(mustExist = true, canBeFile = true, canBeDir = false, mustBeReadable = true)
        .required()

    /**
     * Name passed to RepertoirePresets.getPreset. Only its align section is used.
     */
    private val preset by option("--preset", help = "Parameter preset.")
        .default("default")

    /**
     * Collected as key=value pairs and applied on top of the preset's align parameters by
     * applyOverrides.
     */
    private val overrides by option("-O", help = "Override alignment parameters, e.g. -Oaligner.absoluteMinScore=50, -Omerger.minimalIdentity=0.9 or -Ofilter.maxIndels=0 (substitutions only).")
        .associate()

    private val threads by threadsOption()
    private val reportFile by reportFileOption()
    private val jsonReportFile by jsonReportFileOption()

    private val input by argument(help = "Input *.mic file.")
        .path(mustExist = true, canBeFile = true, canBeDir = false, mustBeReadable = true)
    /**
     * Unlike the input, this path is not checked for existence.
     */
    private val output by argument(help = "Output *.raln alignment container.")
        .path()

    override fun run() {
        val parents = ParentSequenceReader.readParents(parentsFile)
        val params = RepertoirePresets.applyOverrides(
            RepertoirePresets.getPreset(preset).align, AlignParams::class.java, overrides
        )
        // Alignment to parents is combined with the merger and filter settings from the same
        // resolved parameters.
        val aligner = FragmentAligner(
            ParentAligner(parents, params.aligner),
            params.merger, params.filter
        )

        var totalReads = 0L
        var merged = 0L
        var referenceFree = 0L
        var parentAnchored = 0L
        var singleMate = 0L
        var notAligned = 0L
        var unpaired = 0L
        var paired = 0L
        var forwardStrand = 0L
        var reverseStrand = 0L
        val notAlignedReasons = LinkedHashMap<FragmentAligner.NotAlignedReason, Long>()
        // Every parent id is pre-seeded at zero in FASTA order, so parents with no hits still
        // appear in the report. A hit for an id that was not seeded would be appended at the end
        // by merge.
        val perParent = LinkedHashMap<String, Long>().also { m -> parents.forEach { m[it.id] = 0L } }

        MicRecordReader(input).use { reader ->
            val targets = reader.header.tagsInfo.allTagsOfType(TagType.Targets)
            // This check runs before RalnWriter is opened, so an input without a read payload
            // fails without creating the output file.
            ValidationException.requireNotEmpty(targets) { "Input .mic has no Targets (read payload) tags" }

            RalnWriter(output).use { writer ->
                val header = RepertoireHeader(parents, reader.header.tagsInfo)
                    .addStep(RepertoireCommandDescriptor.AlignCmd, params)
                // The header must precede all fragment writes, and it records the parameters
                // actually used, overrides included.
                writer.writeHeader(header)

                // Records are aligned in parallel using the requested thread count, and the
                // results are consumed here one at a time.
                val port: OutputPort<SequenceProviders> = AbstractPresetBundleRaw.Helpers.alignRecords(reader, aligner, targets, threads)
                while (true) {
                    // take() returning null means the stream is exhausted, which ends the loop.
                    val item = port.take() ?: break
                    val record = item.record
                    totalReads++
                    val outcome = item.alignment
                    // An outcome that is neither Aligned nor NotAligned is still counted in
                    // totalReads but in no other tally. For example, 1000 reads with 900 aligned
                    // and 95 not aligned leaves 5 counted only in the total.
                    if (outcome is FragmentAligner.Result.Aligned) {
                        val f = outcome.alignment
                        // Counts every aligned outcome, SINGLE_MATE included. This is the figure
                        // reported as aligned.
                        merged++
                        when (outcome.mergeKind) {
                            FragmentAligner.MergeKind.REFERENCE_FREE -> referenceFree++
                            FragmentAligner.MergeKind.PARENT_ANCHORED -> parentAnchored++
                            FragmentAligner.MergeKind.SINGLE_MATE -> singleMate++
                        }
                        if (!f.single) paired++ else unpaired++
                        if (f.hit.reverse) reverseStrand++ else forwardStrand++
                        perParent.merge(f.hit.parentId, 1L) { a, b -> a + b }
                        // The fragment keeps the source record's tags and weight alongside the
                        // parent hit and target.
                        writer.write(
                            AlignedFragment(f.hit.parentId, f.hit.alignment, f.target, record.tags, record.weight)
                        )
                    } else if (outcome is FragmentAligner.Result.NotAligned) {
                        // Reasons are kept in first-seen order, each with its count.
                        notAligned++
                        notAlignedReasons.merge(outcome.reason, 1L) { a, b -> a + b }
                    }
                }

                val report = RepertoireAlignReport(
                    parents = parents.size,
                    totalReadsProcessed = totalReads,
                    aligned = merged,
                    notAligned = notAligned,
                    notAlignedReasons = notAlignedReasons,
                    mergedReferenceFree = referenceFree,
                    mergedParentAnchored = parentAnchored,
                    singleMate = singleMate,
                    forwardStrand = forwardStrand,
                    reverseStrand = reverseStrand,
                    alignedByParent = perParent,
                    inputFiles = listOf(input.toString()),
                    outputFiles = listOf(output.toString()),
                    version = VersionInfo.getVersionInfoForArtifact("mitool").shortestVersionString
                )
                // The report is attached to the footer under this step while the writer is still
                // open.
                writer.writeFooter(writer.footer.addReport(RepertoireCommandDescriptor.AlignCmd, report))

                // Runs inside the writer's use block, so the report is emitted before the
                // container is closed.
                report.writeToStdoutAndTo(reportFile, jsonReportFile)
            }
        }
    }
}
