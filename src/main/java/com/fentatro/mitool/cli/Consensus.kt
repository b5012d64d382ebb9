/*
 * Builds consensus records from a .mic file: it reads the input, resolves this round's consensus
 * parameters, checks the grouping and payload tags, and groups records by the grouping tags,
 * sorting them on disk unless the input is already sorted suitably. Groups then go through a
 * pipeline that forms groups, numbers them, assembles consensuses in parallel, restores input
 * order and flattens the results into the output writer. `roundNumber` must be set before
 * `paramsResolver` is first read. One `ConsensusReport.Builder` is shared by the group and
 * consensus processors and is built only after every record has been written.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.blocks.ParallelProcessor
import cc.redberry.pipe.util.SimpleProcessorWrapper
import cc.redberry.pipe.util.SimpleProcessorWrapperSynchronized
import cc.redberry.pipe.util.buffered
import cc.redberry.pipe.util.flatten
import cc.redberry.pipe.util.ordered
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonMerge
import com.fasterxml.jackson.annotation.JsonProperty
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.defaultLazy
import com.github.ajalt.clikt.parameters.options.deprecated
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.validate
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolParams
import com.fentatro.mitool.consensus.KConsensusAssemblerParameters
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.report.ConsensusReport
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.search.CloseAction
import com.fentatro.search.MicRecordReader
import com.fentatro.search.MicRecordWriter
import com.fentatro.search.OnDiskSorterBuilder
import com.fentatro.search.Rank
import com.fentatro.search.TempDestinations
import com.fentatro.search.map
import com.fentatro.search.withProgress
import com.fentatro.util.SmartProgressReporter
import com.fentatro.util.VersionInfo
import java.util.Comparator
import java.util.concurrent.ThreadLocalRandom

object Consensus {
    /**
     * Shared option set for the consensus command; a subclass must assign `roundNumber` before
     * anything reads `paramsResolver`, or resolution throws.
     */
    abstract class CmdBase : CliktCommand(
        name = MiToolCommandDescriptor.ConsensusCmd.command
    ) {
        val groupingTagsOpt: List<String> by option("-g", "--group-tag",
            help = "Tags to build groups of reads for consensus assembly " +
                    "(e.g. CELL, UMI, etc...). " +
                    "If not set MiTool will use defaults if preset was specified " +
                    "on the parse step.").multiple()

        val groupingTagTypesOpt by option("--group-tag-type",
            help = "Tag types to build groups of reads for consensus. " +
                    "Possible values: ${TagType.values().joinToString(", ") { "\"${it.name}\"" }}. " +
                    "If not set MiTool will use defaults if preset was specified " +
                    "on the parse step.").multiple()

        val assembleTagsOpt: List<String> by option("-a", "--assemble-tag",
            help = "Tags to assemble consensuses for " +
                    "(e.g. R1, R2, PAYLOAD, etc...). " +
                    "If not set MiTool will use defaults if preset was specified " +
                    "on the parse step.").multiple()

        val assembleTagTypesOpt by option("--assemble-tag-type",
            help = "Tag types to assemble consensuses. " +
                    "Possible values: ${TagType.values().joinToString(", ") { "\"${it.name}\"" }}. " +
                    "If not set MiTool will use defaults if preset was specified " +
                    "on the parse step.").multiple()

        val overrides by option("-O",
            help = "Override consensus assembly parameters.").associate()

        val inferMinRecordsPerConsensus by option("--infer-min-records-per-consensus",
            help = "Try automatically infer threshold value " +
                    "for the minimal number of records per consensus " +
                    "from the filtering metadata of tag-refinement step.").flag()

        val saveUnusedReads by option("--save-unused-reads",
            help = "Save reads that weren't used to form any consensus.").flag()

        val saveDiscardedReads by option("--save-discarded-reads",
            help = "Save reads that were discarded from consensus because of quality.").flag()

        private val safeUnusedReads by option("--safe-unused-reads", hidden = true)
            .flag().deprecated("WARNING: --safe-unused-reads is deprecated, use --save-unused-reads instead.")

        private val safeDiscardedReads by option("--safe-discarded-reads", hidden = true)
            .flag().deprecated("WARNING: --safe-discarded-reads is deprecated, use --save-discarded-reads instead.")

        /**
         * The validate block gets this flag's value as `it`, so passing both the infer flag and
         * this one fails option parsing.
         */
        val dontInferMinRecordsPerConsensus by option("--dont-infer-min-records-per-consensus",
            help = "Turns off automatically inference of threshold value " +
                    "for the minimal number of records per consensus " +
                    "if it is enabled by default in this parameters preset.")
            .flag().validate {
                require(!(inferMinRecordsPerConsensus && it)) {
                    "Options --infer-min-records-per-consensus and --dont-infer-min-records-per-consensus can't be used at the same time."
                }
            }

        /**
         * -1 means unset; `run` replaces it with the count of consensus step params already in the
         * input header, so the first round gets 0.
         */
        var roundNumber = -1

        /**
         * Lazy, so the resolver is built once, on first access, and only after `roundNumber` is
         * known; reading it earlier throws IllegalStateException.
         */
        open val paramsResolver: MiToolParamsResolver<Params>
                by lazy {
                    if (roundNumber == -1)
                        throw IllegalStateException("roundNumber should be set")
                    ConsensusParamsResolver(this@CmdBase, ConsensusRoundSelector(this@CmdBase))
                }
    }

    data class Params(
        @JsonMerge @JsonProperty("parameters") val parameters: KConsensusAssemblerParameters,
        @JsonProperty("groupingTags") @JsonInclude(JsonInclude.Include.NON_EMPTY) val groupingTags: List<String> = listOf(),
        @JsonProperty("groupingTagTypes") @JsonInclude(JsonInclude.Include.NON_EMPTY) val groupingTagTypes: List<TagType> = listOf(),
        @JsonProperty("payloadTags") @JsonInclude(JsonInclude.Include.NON_EMPTY) val payloadTags: List<String> = listOf(),
        @JsonProperty("payloadTagTypes") @JsonInclude(JsonInclude.Include.NON_EMPTY) val payloadTagTypes: List<TagType> = listOf(),
        @JsonProperty("saveUnusedReads") @JsonAlias("safeUnusedReads") val saveUnusedReads: Boolean = false,
        @JsonProperty("saveDiscardedReads") @JsonAlias("safeDiscardedReads") val saveDiscardedReads: Boolean = false,
        @JsonProperty("inferMinRecordsPerConsensus") val inferMinRecordsPerConsensus: Boolean = false,
    ) : MiToolParams {
        /**
         * Ties these params to the consensus descriptor, under which they are stored in the
         * header's step params.
         */
        override fun command(): MiToolCommandDescriptor.ConsensusCmd = MiToolCommandDescriptor.ConsensusCmd
    }

    class Cmd : CmdBase() {
        val deprecatedUseSystemTemp by option("--use-system-temp", help = "[DEPRECATED]")
            .flag().deprecated("WARNING: --use-system-temp is deprecated, it is now enabled by default, use --use-local-temp to invert the behaviour and place temporary files in the same folder as the output file.")

        private val useLocalTemp by option("--use-local-temp", help = "Put temporary files in the same folder as the ")
            .flag()

        /**
         * Used both as the buffer size for group formation and as the worker count of the parallel
         * consensus stage.
         */
        private val threads by option("-t", "--threads",
            help = "Number of processing threads")
            .int()
            .defaultLazy { Runtime.getRuntime().availableProcessors() }

        private val reportFile by reportFileOption()
        private val jsonReportFile by jsonReportFileOption()
        private val noStdoutReport by noStdoutReportOption()

        private val source by argument(help = "Input *.mic file")
            .path(mustExist = true, canBeDir = false).withType(InputFileType.MIC)

        private val destination by argument(help = "Output *.mic file.")
            .path(canBeDir = false).withType(InputFileType.MIC)

        class Group(
            val key: List<Rank>,
            val records: List<MicRecord>,
            val recordsFilteredByWeight: List<MicRecord>,
        )

        /**
         * Everything, including writing, happens inside the reader's `use` block, because the
         * records are pulled lazily from the reader or the sorter fed by it.
         */
        override fun run() {
            MicRecordReader(source, 6).use { reader ->
                roundNumber = reader.header.stepParams.listParams(MiToolCommandDescriptor.ConsensusCmd).size

                // The first element of the resolved pair is not used; `InferMinRecordsParams` gets
                // the reader so it can adjust the parameters from the input's metadata.
                val (_, params1) = paramsResolver.resolve(reader.header.paramsSpec,
                    paramsTransformer = InferMinRecordsParams(reader))

                val params = params1

                // Each check passes if names and types together give at least one entry.
                ValidationException.requireNotEmpty(params.groupingTags + params.groupingTagTypes) {
                    "No grouping tags specified."
                }

                ValidationException.requireNotEmpty(params.payloadTags + params.payloadTagTypes) {
                    "No payload tags specified."
                }

                SmartProgressReporter.startProgressReport("Grouping records", reader)

                // Tags chosen by name and by type are merged and de-duplicated, their value types
                // are replaced by key types, and the result is ordered by hierarchy index.
                val orderedGroupingTags = (params.groupingTags.map { tag -> reader.header.tagsInfo.get(tag) } +
                        params.groupingTagTypes.flatMap { type -> reader.header.tagsInfo.allTagsOfType(type) })
                    .toSet()
                    .map { tagInfo -> tagInfo.copy(valueType = tagInfo.valueType.keyType) }
                    .sortedBy { it.index }

                // Grouping tags must be a prefix of the tag hierarchy: indexes [0, 1] pass, but
                // [0, 2] fail because the second tag's index 2 is not its position 1.
                ValidationException.require(orderedGroupingTags.withIndex().all { it.value.index == it.index }) {
                    "Gaps in hierarchy are not allowed, " +
                            "got ${orderedGroupingTags.map { it.name }}, " +
                            "tags have hierarchy of ${reader.header.tagsInfo.map { it.name }}"
                }

                // Payload tags keep their original value type, since consensus is assembled from
                // their sequences and qualities.
                val orderedPayloadTags = (params.payloadTags.map { tag -> reader.header.tagsInfo.get(tag) } +
                        params.payloadTagTypes.flatMap { type -> reader.header.tagsInfo.allTagsOfType(type) })
                    .toSet()
                    .map { tagInfo ->
                        ValidationException.require(tagInfo.type == TagType.Targets) {
                            "Consensus could be calculated only for payload tags, got ${tagInfo.name}"
                        }
                        ValidationException.require(tagInfo.valueType == TagValueType.SequenceAndQuality) {
                            "Consensus could not be calculated calculated for ${tagInfo.name} with type ${tagInfo.valueType}"
                        }
                        tagInfo
                    }.sortedBy { it.index }

                ValidationException.requireEmpty(orderedGroupingTags.toSet().intersect(orderedPayloadTags.toSet())) {
                    "Some tags are used both for payload and grouping"
                }

                // Every tag that is neither grouping nor payload is kept but converted to its key
                // type.
                val remainingTags = reader.header.tagsInfo
                    .filter { it.index !in (orderedGroupingTags + orderedPayloadTags).map { it.index } }
                    .map { it.copy(valueType = it.valueType.keyType) }
                    .sortedBy { it.index }

                // A var because the sorting metadata is set below, depending on which branch
                // produces the records.
                var tags = reader.header.tagsInfo.copy(tags = (orderedGroupingTags + remainingTags + orderedPayloadTags)
                    .sortedBy { it.index })

                // Records are regrouped on disk unless the input is already sorted by the grouping tags
                val records = when {
                    // When the input is already grouped suitably, the reader is used directly and
                    // its sorting metadata is carried over.
                    alreadySorted(reader, orderedGroupingTags) -> {
                        tags = tags.copy(sortingLevel = reader.header.tagsInfo.sortingLevel,
                            sortedHierarchically = reader.header.tagsInfo.sortedHierarchically)
                        reader
                    }
                    else -> {
                        val hashStrategy = GroupingHashStrategy(Comparator.naturalOrder<Rank>(), orderedGroupingTags)
                        val config = reader.indexTable
                            .cacheConfig()
                        // The random suffix gives each run its own folder under the temp
                        // destination.
                        val tmpFolder = tmp.child("group_by_tags${ThreadLocalRandom.current().nextInt()}")
                        // Records are sorted by a hash of the grouping tag values, so equal keys
                        // end up adjacent, though not in the natural order of their values.
                        val sorted = OnDiskSorterBuilder(MicRecord::class.java, HashKeyFunction(hashStrategy),
                            hashStrategy.comparator(), 5, tmpFolder, 8, 8, config.outputState(), config.inputState(),
                            2_000_000_000L, 20_000L)
                            .build(reader)
                        // Because the order follows the hash, the output is marked sorted on the
                        // grouping levels but not hierarchically.
                        tags = tags.copy(sortingLevel = orderedGroupingTags.size, sortedHierarchically = false)
                        CloseOnLastPort(sorted, tmpFolder)
                            .withProgress(sorted)
                    }
                }

                val inputFiles = listOf(source).map { it.toString() }
                val outputFiles = listOf(destination).map { it.toString() }
                // One builder collects statistics from both group formation and consensus
                // assembly.
                val builder = ConsensusReport.Builder(orderedPayloadTags.map { it.name }, "", inputFiles, outputFiles,
                    VersionInfo.getVersionInfoForArtifact("mitool").shortestVersionString)

                MicRecordWriter(destination).use { writer ->
                    writer.writeHeader(reader.header.copy(tagsInfo = tags)
                        .withStepParams(MiToolCommandDescriptor.ConsensusCmd, params))

                    // Records gain grouping keys, adjacent records with equal keys are collected
                    // into groups, each group is numbered, consensuses are assembled on up to
                    // `threads` workers with a queue of 512, `GroupIndexer` restores the original
                    // group order, and results are flattened back into records.
                    val processed = records
                        .withProgressReport("Assembling consensuses")
                        .map(GroupingKeyFunction(orderedGroupingTags))
                        .let {
                            SimpleProcessorWrapper(it,
                                GroupProcessor(builder, params)).buffered(threads)
                        }
                        .let {
                            // Captured local counter; the synchronized wrapper keeps increments
                            // from overlapping, and the pre-increment gives the first group 1,
                            // then 2, and so on, which the ordering stage relies on.
                            var counter = 0L
                            SimpleProcessorWrapperSynchronized(it, OrderedCounter { ++counter })
                        }
                        .let {
                            ParallelProcessor(it, GroupConsensusProcessor(params,
                                builder,
                                orderedPayloadTags,
                                remainingTags,
                                tags,
                                orderedGroupingTags
                            ),
                                512,
                                threads)
                        }
                        .ordered(indexer = GroupIndexer)
                        .let { SimpleProcessorWrapper(it, GroupValueProcessor) }
                        .flatten()

                    // `take` returns null once the pipeline is drained, and the elvis `break` ends
                    // the loop.
                    while (true) {
                        writer.writeRecord(processed.take() ?: break)
                    }
                    // Built only after the loop, so it covers every group processed.
                    val report = builder.build()
                    // The output footer is the input footer plus this step's report.
                    writer.setFooter(reader.footer.addReport(MiToolCommandDescriptor.ConsensusCmd, report))

                    // Printed to stdout unless `--no-stdout-report`-style suppression is set, and
                    // written to whichever report files were given.
                    writeToStdoutAndTo(report, reportFile, jsonReportFile, !noStdoutReport)
                }
            }
        }

        /**
         * True only when the input has a sorting level and either its sorted tags are exactly the
         * grouping tags or, for a hierarchical sort, the grouping tags are a prefix of them.
         * Example: sorting level 3, hierarchical, with two grouping tags matching the first two
         * gives true; the same input without a hierarchical sort gives false.
         */
        private fun alreadySorted(reader: MicRecordReader, orderedGroupingTags: List<TagInfo>): Boolean {
            val tagsInfo = reader.header.tagsInfo
            return tagsInfo.sortingLevel != 0 && when {
                tagsInfo.take(tagsInfo.sortingLevel) == orderedGroupingTags -> true
                tagsInfo.sortedHierarchically ->
                    tagsInfo.take(tagsInfo.sortingLevel)
                        .take(orderedGroupingTags.size) == orderedGroupingTags
                else -> false
            }
        }

        /**
         * Lazy, so the temp destination is created only when an on-disk sort is needed; it goes to
         * the system temp location unless `--use-local-temp` is set.
         */
        private val tmp: CloseAction by lazy {
            TempDestinations.create(destination, ".presort", !useLocalTemp)
        }
    }
}
