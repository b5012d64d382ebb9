/*
 * Implements the parse command, which matches FASTQ reads against a pattern, extracts tags from
 * the matches and writes the matched records to a .mic output, which can be split by sample.
 * Cmd.run resolves Params from a preset plus the command-line options and builds a ReadSearchPlan
 * with getReadSearchPlan. It then streams reads through a chunked parallel stage that computes
 * each read's key, restores input order, sends reads with no match to the optional unmatched
 * writers and turns matches into records. When trimming is enabled, a quality trimmer is appended
 * to the stream. Per-sample counts collected while draining the stream are merged into the parse
 * report, which goes to the output, stdout and the report files.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.util.buffered
import cc.redberry.pipe.util.chunked
import cc.redberry.pipe.util.filter
import cc.redberry.pipe.util.map
import cc.redberry.pipe.util.mapChunksInParallel
import cc.redberry.pipe.util.ordered
import cc.redberry.pipe.util.unchunked
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.groups.mutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.defaultLazy
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.unique
import com.github.ajalt.clikt.parameters.options.validate
import com.github.ajalt.clikt.parameters.types.double
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.long
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.quality.QualityTrimmerParameters
import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolParams
import com.fentatro.mitool.MiToolParamsSpec
import com.fentatro.mitool.MiToolStepParams
import com.fentatro.mitool.container.MicHeader
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.pattern.search.ReadSearchMode
import com.fentatro.mitool.report.ParseCmdReport
import com.fentatro.mitool.report.PerSampleMatched
import com.fentatro.mitool.tag.HeaderExtractor
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagParsePipeline
import com.fentatro.mitool.tag.TagTransformationStep
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.search.ReadSequences
import com.fentatro.shared.SequenceReader
import com.fentatro.search.ReadTrimmingProcessor
import com.fentatro.search.OutputFiles
import com.fentatro.search.SearchSettings
import com.fentatro.search.ReadSearchPlan
import com.fentatro.search.ReadSearchSettings
import com.fentatro.search.ReadTrimmerStats
import com.fentatro.util.VersionInfo
import com.fentatro.util.parseAndRunAndCorrelateFSPattern
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Groups the parse command's CLI classes, its serializable parameters and the helper that builds
 * the search plan from them.
 */
object Parse {
    /**
     * Holds the options that the params resolver can apply over a preset; the input and output
     * arguments are declared only in Cmd.
     */
    abstract class CmdBase : CliktCommand(name = MiToolCommandDescriptor.ParseCmd.command) {
        /**
         * At most one of --pattern or --pattern-file may be given, and the value is null when
         * neither is. The file form checks at parse time that the path exists, is a readable file
         * and is not a directory.
         */
        val pattern by mutuallyExclusiveOptions(
            option("--pattern", help = "Pattern to parse against")
                .convert { PatternSource.Immediate(it) },
            option("--pattern-file", help = "Load pattern from file")
                .path(
                    mustExist = true,
                    canBeFile = true,
                    canBeDir = false,
                    mustBeReadable = true
                )
                .convert { PatternSource.FromFile(it) }
        )

        val unstrandedOpt by option(
            "--unstranded", "-u", help = "If paired-end input is used, determines whether to try all " +
                    "combinations of mate-pairs or only match reads to the corresponding pattern sections " +
                    "(i.e. first file to first section, etc...)"
        )
            .flag()

        /**
         * The resolved Params.maxErrorBudget is passed to SearchSettings.withBitBudget in
         * getReadSearchPlan.
         */
        val maxBudgetOpt by option(
            "-b", "--max-error-budget", help = "Maximal bit budget, higher values allows more substitutions " +
                    "in small letters."
        )
            .double()

        /**
         * Together with the window size, the resolved value decides whether run builds
         * QualityTrimmerParameters.
         */
        val trimmingQualityThreshold by option(
            "--trimming-quality-threshold",
            help = "Read pre-processing: trimming quality threshold. Zero value can be used to skip trimming."
        )
            .int()

        val trimmingWindowSize by option(
            "--trimming-window-size", help = "Read pre-processing: trimming window size."
        )
            .int()

        /**
         * Each name is looked up in the header's tagsInfo, and run rejects any named tag whose
         * value type is not SequenceAndQuality.
         */
        val trimTags by option(
            "--trim-tags", help = "Read pre-processing: trimming only specified tags. All by default"
        )
            .multiple()
            .unique()

        /**
         * The list of possible values in the help text is built from the TagType enum, so it
         * always matches the enum's current constants.
         */
        val trimTagTypes by option(
            "--trim-tag-types",
            help = "Read pre-processing: trimming only specified tag types. All by default. Possible values: ${TagType.values().joinToString(", ") { it.name }}"
        )
            .multiple()
            .unique()

        /**
         * When the resolved limit is non-null, run wraps the input reader with
         * AbstractPresetBundleRaw.limit.
         */
        val limit by option(
            "-n", "--limit", help = "Limit number of reads"
        )
            .long()

        /**
         * The resolver applies the options above over the params of the preset.
         */
        val paramsResolver: MiToolParamsResolver<Params> = BaseParamsResolver(this, com.fentatro.mitool.MiToolParamsBundle::parse)

        /**
         * Records whether the pattern was given inline as a string or as a path to a file that
         * holds it.
         */
        sealed class PatternSource {
            data class Immediate(val str: String) : PatternSource()
            data class FromFile(val file: Path) : PatternSource()
        }
    }

    class Cmd : CmdBase() {
        private val presetName by option(
            "--preset",
            help = "Load pattern and other options from built-in pattern library using " +
                    "a specific preset name, this also implies different default settings for other steps executed for " +
                    "the output file."
        ).default("default")

        /**
         * Zero occurrences are allowed and turn unmatched output off. Any other count must equal
         * the number of input arguments, so two inputs with one --unmatched fails validation.
         */
        private val unmatched: List<Path> by option(
            "--unmatched",
            help = "File(s) to write reads that were not matched against the pattern. Specify this option the same number of times as there are input reads."
        ).path().multiple().validate {
            if (it.isNotEmpty() && it.size != source.size) {
                fail("Please specify --unmatched option same number of times as there are input reads.")
            }
        }

        /**
         * The default is computed only if the option is absent, and it uses the JVM's processor
         * count. The value also sets the buffer size in run.
         */
        private val threads: Int by option(
            "--threads",
            help = "Number of processing threads"
        ).int().defaultLazy { Runtime.getRuntime().availableProcessors() }

        private val reportFile by reportFileOption()
        private val jsonReportFile by jsonReportFileOption()
        private val noStdoutReport by noStdoutReportOption()

        /**
         * Paths may hold the "{{n}}" placeholder, which parseAndRunAndCorrelateFSPattern expands
         * in run into correlated file groups.
         */
        private val source by argument(
            help = "Input *.fastq or *.fastq.gz files. " +
                    "Use \"{{n}}\" if you want to concatenate files from multiple lanes, like this:\n" +
                    "my_file_L{{n}}_R1.fastq[.gz] my_file_L{{n}}_R2.fastq[.gz]"
        ).path().multiple().allWithType(InputFileType.FASTQ)

        /**
         * When set, OutputFiles receives a FileNameList built from this path and the pipeline's
         * output names.
         */
        private val outputFileList: Path? by option(
            "--save-output-file-names",
            help = "Using this option, the process will create a text file with the list of output *.vdjca files." +
                    "Only file names are added, not full paths."
        ).path(canBeDir = false)

        private val destination by argument(help = "Output *.mic file.").path().withType(InputFileType.MIC)

        /**
         * The order matters here: parameters are resolved first, then the reader and tag pipeline
         * are built, the header is set before any record is written, and the report is produced
         * only after the stream is fully drained.
         */
        override fun run() {
            // resolving parameters
            val spec = MiToolParamsSpec(presetName)
            // The first component of the resolved pair is discarded; the spec is kept separately
            // so that its packed form goes into the header.
            val (_, params) = paramsResolver.resolve(spec)

            // initializing pipeline
            val searchPlan = getReadSearchPlan(params)
            val fileGroup = source.parseAndRunAndCorrelateFSPattern()
            // use closes the reader, and any limit wrapper over it, even if parsing throws.
            SequenceReader(fileGroup, params.replaceWildcards).use { inputReader ->
                var reader = params.limit?.let { AbstractPresetBundleRaw.limit(inputReader, it) } ?: inputReader

                // This same extractor instance supplies the reportBuilder that is read after the
                // stream is drained, so it must be the one passed to TagParsePipeline.create.
                val parseTagExtractor = TagParsePipeline.TagExtractor.FromPattern(searchPlan)

                val pipelineConfig =
                    TagParsePipeline.Config(
                        params.tagTransformationSteps,
                        params.readIdAsCellTag,
                        params.headerExtractors,
                        params.splitBySample
                    )
                // Tag names are taken from the first file group only, and the pipeline is created
                // with them.
                val tagTypes = fileGroup.first().tags.map { (tagName, _) -> tagName }
                val tagTransformationSteps =
                    TagParsePipeline.create(
                        pipelineConfig,
                        parseTagExtractor,
                        true,
                        tagTypes
                    )

                // initializing inputs / output files
                val unmatchedWriter = unmatched.takeIf { it.isNotEmpty() }?.let { Util.seqWriter(it) }

                // The output names come from the pipeline, so with sample splitting they can name
                // more than the single destination.
                val outputNames = tagTransformationSteps.collection
                val outputFileNameList = outputFileList?.let {
                    OutputFiles.FileNameList(
                        it,
                        outputNames
                    )
                }

                val outputWriter = OutputFiles.open(
                    destination,
                    outputFileNameList
                ) {}

                // use is defined for nullable Closeable receivers, so a null unmatchedWriter is
                // accepted and nothing is closed for it.
                unmatchedWriter.use { unmatchedWriter0 ->
                    outputWriter.use { outputFiles ->
                        // running
                        val pools = ConcurrentHashMap<List<String>, AtomicLong>()

                        // Trimming is on only when a window size is set. The threshold then
                        // becomes mandatory: requireNotNull throws if it is missing. A threshold
                        // given without a window size turns nothing on; a zero threshold turns it off.
                        val trimmerParameters1 = if (params.trimmingWindowSize == null || params.trimmingQualityThreshold == 0)
                            null
                        else
                            QualityTrimmerParameters(
                                requireNotNull(params.trimmingQualityThreshold).toFloat(),
                                requireNotNull(params.trimmingWindowSize)
                            )

                        // The header's tagsInfo also serves below to resolve the tag names and
                        // types chosen for trimming.
                        val historyRecord = MicHeader(
                            spec.pack(),
                            tagTransformationSteps.tagsInfo,
                            MiToolStepParams().addParams(MiToolCommandDescriptor.ParseCmd, params)
                        )
                        // The header is set before the first record is taken from the stream and
                        // written.
                        outputFiles.setHeader { historyRecord }

                        // The buffer scales with the thread count. For example, 8 threads give bs
                        // = 128, which allows up to 128 chunks of 128 reads each to be queued
                        // ahead of the parallel stage.
                        val bs = 16 * threads
                        // A var because, when trimming is on, it is replaced by the same stream
                        // with the trimmer mapped over it.
                        var parseOP = reader
                            .reportProgress("Parsing sequences")
                            .chunked(128)
                            .buffered(bs)
                            .mapChunksInParallel(bs, threads) { read: ReadSequences ->
                                val k0 = tagTransformationSteps.extractKey(read)
                                // A null key means the pattern did not match, so tags stays null.
                                // A missing sample list becomes empty and is later counted under
                                // the empty key.
                                ParseResult(read, k0?.first, k0?.second ?: emptyList())
                            }
                            .unchunked()
                            .ordered(4096) { it.baseSequence.id }
                            .filter { (read, tags, _) ->
                                if (tags == null)
                                    // This runs after ordering, so unmatched reads are written in
                                    // input order. The filter then passes on only reads that have
                                    // tags.
                                    unmatchedWriter0?.write(read)
                                tags != null
                            }
                            .map { (read, tag, sample) -> read.record(tag!!) to sample }

                        // Declared without a value so that each branch below must assign it
                        // exactly once.
                        val trimmerReportListener: ReadTrimmerStats?

                        if (trimmerParameters1 != null) {
                            // The set is the union of the tags named explicitly and all tags of
                            // the listed types, with duplicates merged.
                            val trimmingTagSet: MutableSet<TagInfo> = mutableSetOf()
                            params.trimTags.forEach { trimmingTagSet += historyRecord.tagsInfo[it] }
                            params.trimTagTypes.forEach { trimmingTagSet += historyRecord.tagsInfo.allTagsOfType(it) }
                            // When neither --trim-tags nor --trim-tag-types selects anything,
                            // every tag that carries sequence and quality is trimmed.
                            if (trimmingTagSet.isEmpty())
                                trimmingTagSet += historyRecord.tagsInfo.filter { tag -> tag.valueType == TagValueType.SequenceAndQuality }

                            // Any explicitly chosen tag without quality data stops the command
                            // with a ValidationException.
                            trimmingTagSet.forEach { tag ->
                                if (tag.valueType != TagValueType.SequenceAndQuality)
                                    throw ValidationException("Can't trim ${tag.name} with type ${tag.valueType}", false)
                            }
                            val trimmingTagIndices = trimmingTagSet
                                .map { it.index }
                                .toSet()

                            trimmerReportListener = ReadTrimmerStats()

                            // Each record's weight serves as the value for trimming statistics,
                            // and the sample key passes through unchanged next to the trimmed
                            // record.
                            val trimmerProcessor = ReadTrimmingProcessor<Pair<MicRecord, List<String>>>(
                                trimmerParameters1,
                                trimmerReportListener,
                                { (record, _) -> record.weight.toDouble() },
                                { (record, sample), trim -> TrimTags(trimmingTagIndices)(record, trim) to sample }
                            )

                            // The trimmer is attached after ordering and filtering, so only
                            // matched records reach it, and they arrive in input order.
                            parseOP = parseOP.map(trimmerProcessor::process)
                        } else {
                            trimmerReportListener = null
                        }

                        // The loop drains the stream until take returns null, which marks its end.
                        while (true) {
                            val p = parseOP.take() ?: break
                            val (record, o) = p
                            // The sample key selects the writer, so records for different samples
                            // can go to different outputs.
                            outputFiles.getRecordWriter(o).writeRecord(record)

                            // computeIfAbsent creates each sample's counter once; the count is
                            // then incremented for every written record.
                            pools.computeIfAbsent(o) { AtomicLong() }.incrementAndGet()
                        }

                        // The empty key, used when reads carry no sample, is left out. Entries are
                        // sorted by the string form of their key, so ["A"] comes before ["B"].
                        val perSampleMatched = pools.entries
                            .filter { it.key.isNotEmpty() }
                            .map { (sample, counter) -> PerSampleMatched(sample, counter.get()) }
                            .sortedBy { sp -> sp.sampleKey.toString() }
                        // Built from the extractor's accumulated statistics, so this must happen
                        // after the loop has consumed every read.
                        val readParseReport = parseTagExtractor.reportBuilder.buildReport()

                        val ps = readParseReport.copy(
                            perSampleMatched = perSampleMatched
                        )

                        // The output list is the destination followed by any unmatched files, and
                        // the trimming report is null when trimming is off.
                        val cmdReport = ParseCmdReport(
                            ps, trimmerReportListener?.toReport(), "",
                            source.map { it.toString() },
                            listOf(destination).plus(unmatched).map { it.toString() },
                            VersionInfo.getVersionInfoForArtifact("mitool").shortestVersionString
                        )

                        outputFiles.report { cmdReport }
                        // Printing to stdout is skipped when --no-stdout-report style option
                        // noStdoutReport is set, while the report files are still written if they
                        // were given.
                        writeToStdoutAndTo(cmdReport, reportFile, jsonReportFile, !noStdoutReport)
                    }
                }
            }
        }
    }

    /**
     * The error budget replaces the one in SearchSettings.DEFAULT. Unstranded input searches both
     * direct and reversed orientations, and stranded input searches only direct.
     */
    fun getReadSearchPlan(params: Params): ReadSearchPlan {
        val settings = ReadSearchSettings(
            SearchSettings.withBitBudget(SearchSettings.DEFAULT, params.maxErrorBudget),
            if (params.unstranded) ReadSearchMode.DirectAndReversed else ReadSearchMode.Direct
        )

        return ReadSearchPlan.create(params.pattern, settings)
    }

    /**
     * This is the resolved parameter set. It is serialized to JSON for presets and the header, and
     * the JsonInclude rules leave out empty collections, a null limit and a default
     * readIdAsCellTag.
     */
    data class Params(
        @JsonProperty("pattern")
        val pattern: String,
        @JsonProperty("unstranded")
        val unstranded: Boolean,
        @JsonProperty("maxErrorBudget")
        val maxErrorBudget: Double,
        @JsonProperty("trimmingQualityThreshold")
        val trimmingQualityThreshold: Int?,
        @JsonProperty("trimmingWindowSize")
        val trimmingWindowSize: Int?,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("trimTags")
        val trimTags: Set<String> = emptySet(),
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("trimTagTypes")
        val trimTagTypes: Set<TagType> = emptySet(),
        @JsonProperty("replaceWildcards")
        val replaceWildcards: Boolean = true,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("limit")
        val limit: Long? = null,
        @JsonInclude(JsonInclude.Include.NON_DEFAULT)
        @JsonProperty("readIdAsCellTag")
        val readIdAsCellTag: Boolean = false,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("tagTransformationSteps")
        val tagTransformationSteps: List<TagTransformationStep> = listOf(),
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("headerExtractors")
        val headerExtractors: List<HeaderExtractor> = listOf(),
        @JsonProperty("splitBySample")
        val splitBySample: Boolean = true
    ) : MiToolParams {
        /**
         * Ties these params to the parse command descriptor, the same one that run records in the
         * header's step params.
         */
        override fun command(): MiToolCommandDescriptor.ParseCmd {
            return MiToolCommandDescriptor.ParseCmd
        }
    }

    /**
     * Passes each read between pipeline stages. Its component order (read, tags, sample key) is
     * what the filter and map lambdas destructure.
     */
    internal data class ParseResult(
        val baseSequence: ReadSequences,
        val tags: TagTuple?,
        val sampleKey: List<String>
    )
}
