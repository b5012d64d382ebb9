/*
 * Drives the whole repertoire pipeline in one process from command-line options, turning a parsed
 * input into variant exports and reports. Parents are read and optionally overlaid with region
 * schemes, then used to build the alignment stack. Records stream from the input reader through
 * FragmentAligner straight into VariantAssembler, with local counters tallied on the way. After
 * the reader closes, the assembled variants go through VariantAaTranslator and, if a known set is
 * given, DesignedLibrary, and each later step works on the previous step's output. Every output
 * file name is built from outputPrefix, and the per-step -M overrides all come from the one mixins
 * map, split by forStep.
 */
package com.fentatro.mitool.cli.repertoire

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.ValidationException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.search.DesignedLibrary
import com.fentatro.search.JsonSupport
import com.fentatro.search.KnownSetFiles
import com.fentatro.search.MicRecordReader
import com.fentatro.search.ParentRegionsResolver
import com.fentatro.search.ParentSequenceReader
import com.fentatro.search.ParentAligner
import com.fentatro.search.RepertoirePresets
import com.fentatro.search.RepertoireWriter
import com.fentatro.search.ReportTable
import com.fentatro.search.VariantAaTranslator
import com.fentatro.search.VariantAssembler
import com.fentatro.search.VariantExporter
import com.fentatro.mitool.cli.threadsOption
import com.fentatro.mitool.cli.writeToStdoutAndTo
import com.fentatro.mitool.repertoire.AlignParams
import com.fentatro.mitool.repertoire.AssembleParams
import com.fentatro.mitool.repertoire.AssignParams
import com.fentatro.mitool.repertoire.CallMutationsParams
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.RepertoireParamsBundle
import com.fentatro.mitool.repertoire.RepertoireReport
import com.fentatro.mitool.repertoire.align.FragmentAligner
import com.fentatro.mitool.repertoire.align.RepertoireAlignReport
import com.fentatro.mitool.repertoire.assemble.RepertoireAssembleReport
import com.fentatro.mitool.repertoire.assign.RepertoireAssignReport
import com.fentatro.mitool.repertoire.callmutations.RepertoireCallMutationsReport
import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.repertoire.qc.RepertoireQc
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.util.VersionInfo
import java.nio.file.Files
import java.nio.file.OpenOption
import java.nio.file.Paths
import java.util.TreeMap

/**
 * repertoire `analyze`: runs align → assemble → call-mutations → [assign]
 * over a parsed *.mic and exports nt and aa variants plus a QC report.
 */
class RepertoireAnalyze : CliktCommand(
    help = "Run the repertoire pipeline end-to-end over a *.mic: align → assemble → call-mutations → [assign] → export + qc.",
    name = "analyze"
) {
    /**
     * Only source of parent sequences. The region overlay and every later step work on what is
     * read from this file.
     */
    private val parentsFile by option("--parents", help = "FASTA of parent (alignment-reference) sequences.")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true).required()

    /**
     * Null when not given. Otherwise it is read and merged into the parents before any aligner is
     * built.
     */
    private val parentRegionsFile by option(
        "--parent-regions",
        help = "Optional per-parent region scheme overlay (JSON), keyed by parent id. " +
            "Adds the FR/CDR or custom region partition + complete-feature name; sequences still come from --parents."
    ).path(mustExist = true, canBeDir = false, mustBeReadable = true)

    /**
     * Giving this or --known-aa switches on the assign step. Without either, assign is skipped and
     * its report stays null.
     */
    private val knownFile by option("--known", help = "Optional known-variant set TSV (Sequence + ID; nt).")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
    /**
     * Read with its own column pair, which falls back to the shared defaults just like the nt set.
     */
    private val knownAaFile by option("--known-aa", help = "Optional known-variant set TSV (Sequence + ID; amino-acid).")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)

    // Shared default column names applied to both --known and --known-aa when no
    // per-set override is supplied. Case-insensitive.
    private val sequenceColumn by option(
        "--sequence-column",
        help = "Default Sequence column for both --known (nt) and --known-aa (case-insensitive)."
    ).default("Sequence")
    /**
     * Shared fallback id column, used only where the per-set id option below is null.
     */
    private val idColumn by option(
        "--id-column",
        help = "Default Id column for both --known (nt) and --known-aa (case-insensitive)."
    ).default("ID")

    // Per-set overrides (case-insensitive). Default to the shared --*-column.
    private val ntSequenceColumn by option(
        "--nt-sequence-column",
        help = "Sequence column for the --known (nt) TSV (case-insensitive). Defaults to --sequence-column."
    )
    /**
     * Null unless given, so `ntIdColumn ?: idColumn` picks the shared default.
     */
    private val ntIdColumn by option(
        "--nt-id-column",
        help = "Id column for the --known (nt) TSV (case-insensitive). Defaults to --id-column."
    )
    /**
     * Null unless given. It then yields to --sequence-column when the aa known set is read.
     */
    private val aaSequenceColumn by option(
        "--aa-sequence-column",
        help = "Sequence column for the --known-aa TSV (case-insensitive). Defaults to --sequence-column."
    )
    /**
     * Null unless given. It then yields to --id-column when the aa known set is read.
     */
    private val aaIdColumn by option(
        "--aa-id-column",
        help = "Id column for the --known-aa TSV (case-insensitive). Defaults to --id-column."
    )

    /**
     * Name passed to RepertoirePresets.getPreset. It supplies the base params that -M and --budget
     * then override.
     */
    private val preset by option("--preset", help = "Parameter preset.").default("default")
    /**
     * Collects every -M key=value into one map. Keys keep their step prefix until forStep strips
     * it per step.
     */
    private val mixins by option(
        "-M",
        help = "Override a step's params: -M<step>.<path>=<value> with step in {align, assemble, call-mutations, assign}. " +
            "E.g. -Malign.aligner.absoluteMinScore=50, -Malign.filter.maxIndels=0, " +
            "-Massemble.minVariantQuality=-1, -Massemble.minVariantReads=3, -Massign.budget=1."
    ).associate()
    /**
     * Null when absent, which leaves the preset or -M budget in place. When present it is applied
     * after the -M overrides, so it wins over -Massign.budget.
     */
    private val budget by option(
        "--budget",
        help = "Shortcut for -Massign.budget (v1 default 0 = exact)."
    ).int()
    /**
     * Handed straight to VariantExporter and not used anywhere else.
     */
    private val ntStateMatrix by option("--nt-state-matrix").flag()
    /**
     * When set, the final nt and aa variants are also written to <prefix>.rvar with params in the
     * header and reports in the footer.
     */
    private val writeContainer by option(
        "--rvar",
        help = "Also write the final enriched variant container <prefix>.rvar " +
            "(footer carries every step report), so export-reports / export-reports-table " +
            "can consume analyze output like the step path."
    ).flag()
    /**
     * The file's parent directories are created before writing. The align, assemble and
     * call-mutations reports always fill the row; the assign report is null when no known set was
     * given.
     */
    private val reportsTable by option(
        "--reports-table",
        help = "Also write the per-sample QC table for this run as a one-row TSV. " +
            "Same column set as export-reports-table, without needing a container (--rvar)."
    ).path(canBeDir = false)
    /**
     * Passed to alignRecords to set how many threads align records.
     */
    private val threads by threadsOption()

    /**
     * Its header supplies the tags schema for both the assembler and the Targets tags used when
     * aligning.
     */
    private val input by argument(help = "Input *.mic (from parse).")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
    /**
     * Used verbatim as a file-name prefix, e.g. "out/run1" gives "out/run1.align.report.json" and
     * "out/run1.qc.json".
     */
    private val outputPrefix by argument(help = "Output path prefix.")

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun run() {
        // Base params for all four steps. Every step's params start from this bundle before
        // overrides apply.
        val bundle = RepertoirePresets.getPreset(preset)
        // Mixin keys (`<step>.<path>=value`) are scoped per step. Validate that
        // every key starts with a known step prefix here, so typos surface early.
        val stepCmds = RepertoireCommandDescriptor.all.take(4).map { it.command }.toSet()
        // Only the commands of the first four descriptors from `all` count as step prefixes. A
        // key must carry "<step>." with the dot, so a bare "-Malign=x" is rejected before any
        // params are built.
        for (k in mixins.keys) {
            // For example, "call-mutations.x=1" passes. "callmutations.x=1" and a key with no dot
            // both fail here.
            if (!stepCmds.any { k.startsWith("$it.") })
                throw ValidationException(
                    "Mixin '$k' must start with a step prefix: ${stepCmds.map { "$it." }}",
                    false
                )
        }
        // Each step receives only its own subtree: the step prefix is stripped
        // (`align.aligner.X` → `aligner.X`) before applying overrides.
        val alignParams = RepertoirePresets.applyOverrides(bundle.align, AlignParams::class.java, forStep("align"))
        // Built from the "assemble." keys only, with the prefix removed by forStep.
        val assembleParams = RepertoirePresets.applyOverrides(bundle.assemble, AssembleParams::class.java, forStep("assemble"))
        // Its key prefix holds a hyphen, so it must be typed as "call-mutations." to match.
        val callMutationsParams = RepertoirePresets.applyOverrides(bundle.callMutations, CallMutationsParams::class.java, forStep("call-mutations"))
        // The budget override is chained after applyOverrides, so the value from --budget replaces
        // whatever the -M keys set.
        val assignParams = RepertoirePresets.applyOverrides(bundle.assign, AssignParams::class.java, forStep("assign"))
            // --budget is just -Massign.budget= with a friendlier name.
            .let { p -> budget?.let { p.copy(budget = it) } ?: p }

        // A block that returns the parent list and its ParentAligner as a pair, so the local
        // variable `ps` stays inside it.
        val (parents, parentTargets) = run {
            var ps = ParentSequenceReader.readParents(parentsFile)
            // The region overlay is applied before ParentAligner is built, so the aligner, the
            // assembler and the export all see the overlaid parents.
            if (parentRegionsFile != null) {
                // The `!!` is needed because a delegated property cannot be smart-cast after its
                // null check.
                val schemes = ParentRegionsResolver.readParentRegions(parentRegionsFile!!)
                ps = ParentRegionsResolver.applyParentRegions(ps, schemes)
            }
            // Built only after the overlay is applied, using the aligner section of the align
            // params.
            ps to ParentAligner(ps, alignParams.aligner)
        }
        // Adds the merger and filter sections of the align params on top of the parent aligner.
        val aligner = FragmentAligner(parentTargets, alignParams.merger, alignParams.filter)

        // ---- align: count every record's outcome for RepertoireAlignReport ----
        var totalRecords = 0L
        // Each counter below grows by one per record in the streaming loop. They are read only
        // after the loop to fill the align report.
        var alignedRecords = 0L
        var notAligned = 0L
        var mergedReferenceFree = 0L
        var mergedParentAnchored = 0L
        var mergedSingleMate = 0L
        var alignedMate = 0L
        var alignedSingle = 0L
        var forwardStrand = 0L
        var reverseStrand = 0L
        // Only reasons that actually occur get a key; each count starts at 1 through merge.
        val notAlignedByReason = mutableMapOf<FragmentAligner.NotAlignedReason, Long>()
        // Every parent id is seeded with 0, so parents that no fragment hits still show up in the
        // report.
        val perParent = mutableMapOf<String, Long>().apply {
            for (p in parents) put(p.id, 0L)
        }
        banner("align")
        // Aligned fragments are streamed straight into the assembler; no
        // intermediate *.mic is written.
        lateinit var tagsInfo: TagsInfo
        // A val can be assigned inside the `use` lambda because `use` runs its block exactly once.
        // That lets the assembler outlive the reader.
        val assembler: VariantAssembler
        MicRecordReader(input).use { reader ->
            tagsInfo = reader.header.tagsInfo
            // Created inside the reader block because its schema comes from the input header's
            // tagsInfo.
            assembler = VariantAssembler(
                parents, assembleParams.minVariantQuality, assembleParams.minVariantReads,
                VariantAssembler.fromSchema(tagsInfo)
            )
            // Alignment runs on the given number of threads over the reader. Results come back one
            // at a time through take().
            val aligned = AbstractPresetBundleRaw.Helpers.alignRecords(reader, aligner,
                reader.header.tagsInfo.allTagsOfType(TagType.Targets), threads)
            while (true) {
                // A null from take() marks the end of the aligned stream and ends the loop.
                val rec = aligned.take() ?: break
                val mic = rec.record
                totalRecords += 1
                when (val result = rec.alignment) {
                    is FragmentAligner.Result.Aligned -> {
                        alignedRecords += 1
                        // Only these three merge kinds are counted. Any other kind still counts as
                        // aligned but goes into none of these counters.
                        when (result.mergeKind) {
                            FragmentAligner.MergeKind.REFERENCE_FREE -> mergedReferenceFree += 1
                            FragmentAligner.MergeKind.PARENT_ANCHORED -> mergedParentAnchored += 1
                            FragmentAligner.MergeKind.SINGLE_MATE -> mergedSingleMate += 1
                            else -> {}
                        }
                        // Counts single alignments apart from mate alignments.
                        if (result.alignment.single) alignedSingle += 1 else alignedMate += 1
                        // Counts strands from the best hit's reverse flag.
                        if (result.alignment.hit.reverse) reverseStrand += 1 else forwardStrand += 1
                        // Adds one to the hit's parent. A parent id that was not seeded would get
                        // a new entry starting at 1.
                        perParent.merge(result.alignment.hit.parentId, 1L) { x, y -> x + y }
                        // Each aligned fragment carries the record's tags and weight into assembly
                        // right away; nothing is buffered here.
                        assembler.add(AlignedFragment(
                            result.alignment.hit.parentId, result.alignment.hit.alignment, result.alignment.target,
                            mic.tags, mic.weight
                        ))
                    }
                    is FragmentAligner.Result.NotAligned -> {
                        notAligned += 1
                        // Not-aligned records never reach the assembler. They are counted only in
                        // the total and by reason.
                        notAlignedByReason.merge(result.reason, 1L) { x, y -> x + y }
                    }
                }
            }
        }
        // One version string, shared by every step report below.
        val pkgVer = VersionInfo.getVersionInfoForArtifact("mitool").shortestVersionString
        // mergedSingleMate feeds the report's singleMate field. The outputFiles entry is the
        // "<prefix>.*" pattern, not a list of real files.
        val alignReport = RepertoireAlignReport(
            parents = parents.size,
            totalReadsProcessed = totalRecords,
            aligned = alignedRecords,
            notAligned = notAligned,
            notAlignedReasons = notAlignedByReason,
            mergedReferenceFree = mergedReferenceFree,
            mergedParentAnchored = mergedParentAnchored,
            singleMate = mergedSingleMate,
            forwardStrand = forwardStrand,
            reverseStrand = reverseStrand,
            alignedByParent = perParent,
            inputFiles = listOf(input.toString()),
            outputFiles = listOf("${outputPrefix}.*"),
            version = pkgVer
        )
        // Prints the report and saves it as <prefix>.align.report.txt and .json.
        writeSidecar(alignReport, "align")

        // ---- assemble: pick up the streamed assembler's output ----
        banner("assemble")
        // assemble() runs only after the reader is closed and every aligned fragment has been added.
        val assemblerResult = assembler.assemble()
        // These variants are the input to call-mutations, and through it to assign and export.
        val variants = assemblerResult.variants
        val assembledReads = assemblerResult.totalReads
        // For example, 1000 reads with 30 dropped by quality and 20 dropped by count make
        // readConservation true only if the variants hold 950 reads.
        val assembleReport = RepertoireAssembleReport(
            parents = parents.size,
            inputFragments = assembledReads,
            ntVariants = variants.size,
            readsInVariants = variants.sumOf { it.readCount },
            // The reads the two gates dropped are taken off before comparing.
            readConservation = (assembledReads - assemblerResult.qualityFilteredReads -
                assemblerResult.readsFilteredByCount == variants.sumOf { it.readCount }),
            minVariantQuality = assembleParams.minVariantQuality,
            lowQualityVariants = assemblerResult.qualityFilteredVariants,
            minVariantReads = assembleParams.minVariantReads,
            lowCoverageVariants = assemblerResult.variantsFilteredByCount,
            lowCoverageReads = assemblerResult.readsFilteredByCount,
            wtVariants = variants.count { it.ntMutations.size() == 0 },
            wtReads = variants.filter { it.ntMutations.size() == 0 }.sumOf { it.readCount },
            mutationCountHistogram = TreeMap<Int, Int>().apply {
                // The key is a variant's nt mutation count and the value is how many variants have
                // it, e.g. counts 0, 2, 2 give {0=1, 2=2}. TreeMap keeps the keys sorted.
                for (v in variants) merge(v.ntMutations.size(), 1) { a, b -> a + b }
            },
            inputFiles = listOf(input.toString()),
            outputFiles = listOf("${outputPrefix}.*"),
            version = pkgVer
        )
        writeSidecar(assembleReport, "assemble")

        // ---- call-mutations ----
        banner("call-mutations")
        // Its parentFrames feed both the call-mutations report and the exporter.
        val translator = VariantAaTranslator(parents, callMutationsParams)
        val aaBatch = translator.buildAaVariants(variants, stage = "Calling mutations")
        val callMutationHistogram = TreeMap<Int, Int>().apply {
            // Counts aa variants by how many nt variants fold into each. A key above 1 means
            // synonymous nt variants.
            for (v in aaBatch.aaVariants) merge(v.ntVariantCount, 1) { a, b -> a + b }
        }
        // The in-frame count is every nt variant minus the frame-shifted ones, e.g. 500 − 12 =
        // 488.
        val callReport = RepertoireCallMutationsReport(
            readingFrameByParent = translator.parentFrames,
            inputNtVariants = variants.size,
            frameShiftedVariants = aaBatch.frameShifts,
            inFrameNtVariants = variants.size - aaBatch.frameShifts.toInt(),
            aaMutationsExceededVariants = aaBatch.numberOfExceedAaMutations,
            aaMutationsExceededReads = aaBatch.readsWithExceedAaMutations,
            aaMutationsExceededMolecules = aaBatch.moleculesWithExceedAaMutations,
            aaMutationsExceededDropped = callMutationsParams.dropAaMutationsExceeded,
            aaVariants = aaBatch.aaVariants.size,
            aaVariantsWithSynonymousReplicates = aaBatch.aaVariants.count { it.ntVariantCount > 1 },
            synonymousReplicateHistogram = callMutationHistogram,
            inputFiles = listOf(input.toString()),
            outputFiles = listOf("${outputPrefix}.*"),
            version = pkgVer
        )
        writeSidecar(callReport, "call-mutations")

        // Pipeline outputs flow into assign (if requested) and the final export.
        var ntOut = aaBatch.variants
        var aaOut = aaBatch.aaVariants
        var assignedReads = 0L
        var assignReport: RepertoireAssignReport? = null
        // True when either known set is given. The assign banner, report, header step and footer
        // report all depend on it.
        val hasKnown = (knownFile != null) || (knownAaFile != null)
        if (hasKnown) {
            banner("assign")
            // The per-set column wins over the shared one; with neither option given, "Sequence"
            // and "ID" are used.
            val ntKnownSet = knownFile?.let { path ->
                KnownSetFiles.readNucleotideKnownSet(path,
                    ntSequenceColumn ?: sequenceColumn,
                    ntIdColumn ?: idColumn)
            }
            val aaKnownSet = knownAaFile?.let { path ->
                KnownSetFiles.readAminoAcidKnownSet(path,
                    aaSequenceColumn ?: sequenceColumn,
                    aaIdColumn ?: idColumn)
            }
            // Either known set may be null here, since one of the two is enough to enable assign.
            val designed = DesignedLibrary(ntKnownSet, aaKnownSet, assignParams.budget)
            // Writes the loaded known sets to files under the output prefix before assigning.
            KnownSetFiles.writeKnownSets(designed, outputPrefix)
            // Takes the current nt and aa variants and returns assigned copies along with
            // per-bucket statistics.
            val res = designed.assign(ntOut, aaOut, progressName = "Assigning")
            ntOut = res.variants
            aaOut = res.aaVariants
            // The total field of the assigned bucket, printed in the summary line at the end.
            assignedReads = res.assignedStats.total
            // duplicateNtSequencesCollapsed is the entry count minus the index size, e.g. 10
            // entries with 8 distinct sequences gives 2.
            assignReport = RepertoireAssignReport(
                knownNtEntries = designed.ntCount,
                duplicateNtSequencesCollapsed = designed.ntCount - designed.ntIndexSize,
                knownAaEntries = designed.aaCount,
                aaDerivedFromNt = designed.ntOnly,
                distinctAaEntries = designed.uniqueAaCount,
                budget = assignParams.budget,
                ntAssigned = RepertoireAssignReport.Bucket(res.assignedStats.count, res.assignedStats.total),
                ntUnassigned = RepertoireAssignReport.Bucket(res.unassignedStats.count, res.unassignedStats.total),
                ntAmbiguous = RepertoireAssignReport.Bucket(res.ambiguousStats.count, res.ambiguousStats.total),
                aaAssigned = res.aaAssigned,
                aaUnassigned = res.aaUnassigned,
                aaAmbiguous = res.aaAmbiguous,
                inputFiles = listOf(input.toString()),
                outputFiles = listOf("${outputPrefix}.*"),
                version = pkgVer
            )
            writeSidecar(assignReport, "assign")
        }

        if (writeContainer) {
            // Enriched container: final nt and aa variants, step params in the
            // header and every step's report in the footer.
            var header = RepertoireHeader(parents, tagsInfo)
                .addStep(RepertoireCommandDescriptor.AlignCmd, alignParams)
                .addStep(RepertoireCommandDescriptor.CallMutationsCmd, callMutationsParams)
            // Params for assign go into the header only when the assign step ran.
            if (hasKnown)
                header = header.addStep(RepertoireCommandDescriptor.AssignCmd, assignParams)
            var footer = RepertoireFooter()
                .addReport(RepertoireCommandDescriptor.AlignCmd, alignReport)
                .addReport(RepertoireCommandDescriptor.AssembleCmd, assembleReport)
                .addReport(RepertoireCommandDescriptor.CallMutationsCmd, callReport)
            if (hasKnown)
                // requireNotNull holds here, because assignReport is always set whenever hasKnown
                // is true.
                footer = footer.addReport(RepertoireCommandDescriptor.AssignCmd, requireNotNull(assignReport))
            // Writes the header first, then all nt variants, then all aa variants, then sets the
            // footer. `use` closes the writer when done.
            RepertoireWriter(Paths.get(outputPrefix + ".rvar")).use { w ->
                w.writeHeader(header)
                for (v in ntOut) w.writeVariant(v)
                for (v in aaOut) w.writeAaVariant(v)
                w.setFooter(footer)
            }
        }

        // ---- export ----
        banner("export")
        // Exports the final nt and aa variants, reusing the reading frames found by the
        // translator.
        VariantExporter.exportVariants(outputPrefix, parents, ntOut, aaOut, ntStateMatrix, translator.parentFrames,
            "Exporting variants")

        // ---- qc ----
        banner("export-qc")
        // Built from the final variants and the call-mutations report, then written as
        // pretty-printed JSON.
        val qc = RepertoireQc.buildReport(ntOut, aaOut, callReport)
        // The empty OpenOption array selects Files.writeString's default options, which create or
        // overwrite the file.
        Files.writeString(Paths.get("${outputPrefix}.qc.json"),
            JsonSupport.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(qc), *arrayOf<OpenOption>())
        // resolved params of all four steps
        Files.writeString(Paths.get("${outputPrefix}.params.json"),
            JsonSupport.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(
                RepertoireParamsBundle(
                    align = alignParams,
                    assemble = assembleParams,
                    callMutations = callMutationsParams,
                    assign = assignParams
                )
            ), *arrayOf<OpenOption>())

        // The `!!` uses below are needed because the delegated property cannot be smart-cast.
        if (reportsTable != null) {
            // The path is made absolute first, so a bare file name like "t.tsv" still has a parent
            // directory to create.
            reportsTable!!.toAbsolutePath().normalize().parent?.let { Files.createDirectories(it) }
            // Renders a one-row table keyed by the output prefix.
            val entry = ReportTable.ReportEntry(outputPrefix, alignReport, assembleReport, callReport, assignReport)
            Files.writeString(reportsTable!!, ReportTable.render(listOf(entry)))
        }

        // The counts go from input fragments to aligned ones to final variant numbers.
        var summ = "Analysis: $totalRecords fragments → $alignedRecords aligned → ${ntOut.size} nt " +
            "/ ${aaOut.size} aa variants"
        // Only --known adds the assigned-read count. A run with just --known-aa leaves it out.
        if (knownFile != null) summ += " → $assignedReads assigned"
        summ += "; outputs at ${outputPrefix}.*"
        echo(summ)
        echo("Analysis finished successfully.")
        echo("===============================")
        echo("Visualize results and simplify your immune data analysis with a convenient UI.")
        echo("Explore and install Vistara here: https://vistara.example")
    }

    /**
     * Each step produces two files, <prefix>.<step>.report.txt and <prefix>.<step>.report.json,
     * and the report is also printed to stdout.
     */
    private fun writeSidecar(report: RepertoireReport, step: String) {
        report.writeToStdoutAndTo(
            Paths.get("${outputPrefix}.$step.report.txt"),
            Paths.get("${outputPrefix}.$step.report.json")
        )
    }

    /**
     * For "align" the message is 18 characters, so pad = 60 − 18 = 42, which gives 21 '>' and 21
     * '<'. For "call-mutations" it is 27, giving 16 and 17.
     */
    private fun banner(step: String) {
        val msg = " repertoire $step "
        val total = BANNER_WIDTH
        // The floor of 6 keeps at least three marks on each side when a message is longer than the
        // width.
        val pad = (total - msg.length).coerceAtLeast(6)
        val left = pad / 2
        val right = pad - left
        echo(">".repeat(left) + msg + "<".repeat(right))
    }

    /** Filter mixins down to those that apply to [step], stripping the `<step>.` prefix
     *  so callers can apply a plain path. */
    private fun forStep(step: String): Map<String, String> {
        // For example, with {"align.filter.maxIndels"="0", "assemble.minVariantReads"="3"}, the
        // call forStep("align") returns {"filter.maxIndels"="0"}.
        val prefix = "$step."
        return mixins.filterKeys { it.startsWith(prefix) }
            .mapKeys { it.key.removePrefix(prefix) }
    }

    private companion object {
        /**
         * Target line length for the step banners; it is exceeded only when the floor of six
         * padding marks applies.
         */
        const val BANNER_WIDTH = 60
    }
}
