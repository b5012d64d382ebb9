/*
 * Implements the command that error-corrects and optionally whitelists or filters tag values in a
 * record file, writing the result to a new file. CmdBase turns command-line options into overrides
 * for Params through paramsResolver, and Cmd.run resolves those against the parameters stored in
 * the input header. It then reads the input records twice. The first pass feeds tag sequences and
 * weights into a TagCorrector and calls finish. The second pass joins each record with its
 * corrected tags and writes it out under an unsorted header. The call order feedTags, then finish,
 * then joinRecords is the path the run method follows.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.OutputPort
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonMerge
import com.fasterxml.jackson.annotation.JsonProperty
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.deprecated
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.double
import com.github.ajalt.clikt.parameters.types.file
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.app.logger
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.io.sequence.IO
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolCommandDescriptor.RefineTagsCmd
import com.fentatro.mitool.MiToolParams
import com.fentatro.mitool.MiToolParamsBundle
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.pattern.Whitelist
import com.fentatro.mitool.pattern.WhitelistFromAddress
import com.fentatro.mitool.refinement.TagCorrectionStepReport
import com.fentatro.mitool.refinement.TagCorrectorParameters
import com.fentatro.mitool.refinement.gfilter.SequenceExtractorsFactory
import com.fentatro.mitool.report.TagCorrectionCmdReport
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.search.Formats
import com.fentatro.search.MicRecordReader
import com.fentatro.search.MicRecordWriter
import com.fentatro.search.ParamsOverrideBuilder
import com.fentatro.search.RawRead
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.TagCorrectionListener
import com.fentatro.search.TagCorrector
import com.fentatro.search.TagValue
import com.fentatro.search.TempDestinations
import com.fentatro.util.SmartProgressReporter
import com.fentatro.util.VersionInfo
import java.io.PrintStream
import java.nio.file.Files
import java.util.SortedSet
import kotlin.io.use

/**
 * Groups the serialisable parameters, a whitelist helper and the command classes for tag
 * refinement.
 */
object RefineTags {
    data class Params(
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("tags")
            val tags: List<String> = emptyList(),
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("tagTypes")
            val tagTypes: List<TagType> = emptyList(),
            @JsonProperty("whitelists")
            val whitelists: Map<String, Whitelist> = emptyMap(),
            @JsonMerge
            @JsonProperty("parameters")
            val parameters: TagCorrectorParameters,
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("dontCorrectTagsNames")
            val dontCorrectTagsNames: SortedSet<String> = sortedSetOf(),
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("dontCorrectTagsTypes")
            val dontCorrectTagsTypes: SortedSet<TagType> = sortedSetOf(),
    ) : MiToolParams {
        override fun command(): RefineTagsCmd = RefineTagsCmd
        /**
         * Copies the params with each whitelist replaced by its pack() result, keyed by the same
         * tag names; all other fields are unchanged.
         */
        fun pack(): Params = copy(whitelists = whitelists.mapValues { it.value.pack() })
    }

    /**
     * Keeps only pairs that carry an address, so [("CELL", "file:a.txt"), ("UMI", null)] yields a
     * map with just CELL. If a tag name repeats, toMap keeps the last entry.
     */
    internal fun whitelistsFromAddresses(tagAddresses: List<Pair<String, String?>>): Map<String, Whitelist> = tagAddresses
        .mapNotNull { (tag, address) ->
            if (address != null) tag to WhitelistFromAddress(address) else null
        }.toMap()

    abstract class CmdBase : CliktCommand(name = MiToolCommandDescriptor.RefineTagsCmd.command) {
        // One parsed -t value: the tag name plus the optional whitelist address that followed '#'.
        private data class TagCorrectionStep(val tagName: String, val whitelistAddress: String?)

        // Raw values in "NAME" or "NAME#address" form; they are split in paramsOverrides, not
        // here.
        private val tagsOption by option(
                "-t", "--tag",
                help = "Name(s) of the tags to correct (if --preset was used on the \"parse\" step you most probably can run this command" +
                        " without additional parameters as the appropriate defaults will be set for you from the preset collection)," +
                        " each subsequent tag is corrected inside the group of equal tags going before it in the list. " +
                        "To correct a tag against a fixed set add a set specification separated by a hash sign after the tag name, " +
                        "i.e. \"CELL#builtin:737K-august-2016\" or \"UMI#file:my_umi_list.txt\".")
                .multiple()

        private val tagTypesOption by option(
                "--tag-type",
                help = "The same as `--tag`, but by type. Possible values: ${TagType.values().joinToString(", ") { it.name }}\".")
                .multiple()

        private val power by option(
                "-p", "--power",
                help = "This parameter determines how thorough the procedure should eliminate variants looking like errors. " +
                        "Smaller value leave less erroneous variants at the cost of accidentally correcting true variants. " +
                        "This value approximates the fraction of erroneous variants the algorithm will miss (type II errors).")
                .double()

        private val backgroundSubstitutionRate by option(
                "-s", "--substitution-rate",
                help = "Expected background non-sequencing-related substitution rate")
                .double()

        private val backgroundIndelRate by option(
                "-i", "--indel-rate",
                help = "Expected background non-sequencing-related indel rate")
                .double()

        private val minQuality by option(
                "-q", "--min-quality",
                help = "Minimal quality score for the tag. Tags having positions with lower quality score will be discarded, if not corrected.")
                .int()

        private val maxSubstitutions by option("--max-substitutions", help = "Maximal number of substitutions to search for.")
                .int()

        private val maxIndels by option("--max-indels", help = "Maximal number of indels to search for.")
                .int()

        private val maxTotalErrors by option("--max-errors", help = "Maximal number of indels and substitutions combined to search for.")
                .int()

        // Builds Params from the refineTags entry of the bundle, applying only the options the
        // user supplied on top of it.
        val paramsResolver = object : MiToolParamsResolver<Params>(MiToolParamsBundle::refineTags) {
            override fun paramsOverrides(k: ParamsOverrideBuilder<Params>) {
                val steps = tagsOption.map { s ->
                    val i = s.indexOf('#')
                    val name = if (i != -1) s.substring(0, i) else s
                    // For example, "UMI#file:list.txt" gives name "UMI" and address
                    // "file:list.txt", while plain "UMI" gives a null address.
                    val address = if (i == -1) null else s.substring(i + 1)
                    TagCorrectionStep(name, address)
                }
                k.setIfNotEmpty(Params::tags, steps.map { it.tagName })
                k.setIfNotEmpty(Params::tagTypes, tagTypesOption.map {
                    // An unrecognised type name aborts with ValidationException rather than being
                    // dropped silently.
                    TagType.fromStringOrNull(it) ?: throw ValidationException("Unknown tag type $it")
                })
                // Tags given without '#' add no whitelist entry, so only addressed tags contribute
                // here.
                k.setIfNotEmpty(Params::whitelists, whitelistsFromAddresses(steps.map { it.tagName to it.whitelistAddress }))
                with(k) {
                    // Overrides fields inside the nested TagCorrectorParameters one by one.
                    // Options left null are not set, so the other fields keep their resolved
                    // values.
                    Params::parameters.update {
                        setIfNotNull(TagCorrectorParameters::correctionPower, power)
                        setIfNotNull(TagCorrectorParameters::backgroundSubstitutionRate, backgroundSubstitutionRate)
                        setIfNotNull(TagCorrectorParameters::backgroundIndelRate, backgroundIndelRate)
                        setIfNotNull(TagCorrectorParameters::minQuality, minQuality)
                        setIfNotNull(TagCorrectorParameters::maxSubstitutions, maxSubstitutions)
                        setIfNotNull(TagCorrectorParameters::maxIndels, maxIndels)
                        setIfNotNull(TagCorrectorParameters::maxTotalErrors, maxTotalErrors)
                    }
                }
            }
        }
    }

    class Cmd : CmdBase() {
        private val deprecatedUseSystemTemp by option("--use-system-temp", help = "[DEPRECATED]")
                .flag()
                .deprecated("WARNING: --use-system-temp is deprecated, it is now enabled by default," +
                        " use --use-local-temp to invert the behaviour and place temporary files in the same folder as the output file.")

        private val useLocalTemp by option("--use-local-temp", help = "Put temporary files in the same folder as the ")
                .flag()

        private val reportFile by reportFileOption()
        private val jsonReportFile by jsonReportFileOption()
        private val noStdoutReport by noStdoutReportOption()

        private val debugFile by option("--debug-file", hidden = true)
                .file()

        private val source by argument(help = "Input *.mic file")
                .path(mustExist = true, canBeDir = false)
                .withType(InputFileType.MIC)

        private val destination by argument(help = "Output *.mic file.")
                .path(canBeDir = false)
                .withType(InputFileType.MIC)

        /**
         * Lazy, because destination and useLocalTemp are only available after Clikt has parsed the
         * arguments. The first use happens while building the TagCorrector.
         */
        private val tmp by lazy { TempDestinations.create(destination, ".refine", !useLocalTemp) }

        /**
         * Fixed thread counts passed to TagCorrector as inputConcurrency and outputConcurrency.
         */
        private val iConcurrency = 4
        private val oConcurrency = 4

        override fun run() {
            // debugStream is null without --debug-file. In that case use does nothing on close,
            // and the listener's safe calls skip writing.
            debugFile?.let { PrintStream(it) }.use { debugStream ->
                val listener = object : TagCorrectionListener {
                    override fun onCorrect(record: Int, originalTags: RawRead, updatedTags: RawRead) {
                        // Tab-separated debug line: "C", then the tags before and after
                        // correction.
                        debugStream?.println("C\t$originalTags\t$updatedTags")
                    }

                    override fun onDiscard(record: Int, originalTags: RawRead) {
                        // "D" marks a record whose tags were discarded.
                        debugStream?.println("D\t$originalTags")
                    }

                    // Prints each finished step's report to standard output, whatever
                    // --no-stdout-report is set to.
                    override fun stepFinished(level: Int, report: TagCorrectionStepReport) {
                        println("=== Begin intermediate report for ${report.tagName} ===")
                        report.write(Formats.STDOUT)
                        println("=== End intermediate report ===")
                    }
                }

                MicRecordReader(source).use { reader ->
                    val (_, params) = paramsResolver.resolve(reader.header.paramsSpec)
                    // Together with the next check, this enforces that exactly one of tags or
                    // tagTypes is set.
                    if (params.tags.isEmpty() && params.tagTypes.isEmpty())
                        throw ValidationException("Either --tags or --tag-types should be set")

                    if (params.tags.isNotEmpty() && params.tagTypes.isNotEmpty())
                        throw ValidationException("Both --tag or --tag-type are specified, specify only one")

                    // Named tags are looked up in header order of the names given. When no names
                    // are given, every tag of each listed type is used instead. Both sources then
                    // lose anything in the dont-correct name or type sets.
                    val tagsByNames = params.tags.map { reader.header.tagsInfo[it] }
                    val allTagsToProcess = tagsByNames.ifEmpty {
                        params.tagTypes.flatMap { reader.header.tagsInfo.allTagsOfType(it) }
                    }.filterNot { params.dontCorrectTagsNames.contains(it.name) }
                        .filterNot { params.dontCorrectTagsTypes.contains(it.type) }

                    // Only sequence-with-quality tags are corrected. The other selected tags stay
                    // in allTagsToProcess and are marked false in the flags passed to IO.
                    val correctableTags = allTagsToProcess.filter { it.valueType == TagValueType.SequenceAndQuality }

                    // With nothing to correct, no whitelist and no post-filter, the input is
                    // copied byte for byte. Files.copy without options throws
                    // FileAlreadyExistsException if the destination exists.
                    if (correctableTags.isEmpty() && params.whitelists.isEmpty() && params.parameters.postFilter == null) {
                        logger.warn { "There is nothing to correct or filter, input file will be just copied" }
                        Files.copy(source, destination)
                        return
                    }

                    // Whitelists are keyed by position in allTagsToProcess, not by name. With tags
                    // [CELL, UMI] and a whitelist only for UMI, the map is {1: loaded whitelist}.
                    val whitelists = allTagsToProcess.withIndex()
                            .mapNotNull { (tagIndex, tagInfo) ->
                                params.whitelists[tagInfo.name]?.let { tagIndex to it.load() }
                            }
                            .toMap()

                    // The name list, whitelist indices and correctable flags passed to IO are all
                    // parallel to allTagsToProcess by index.
                    val corrector = TagCorrector(
                            parameters = params.parameters,
                            tags = IO(
                                    allTagsToProcess.map { it.name },
                                    whitelists,
                                    allTagsToProcess.map { it in correctableTags },
                                    AbstractPresetBundleRaw.Helpers.tagNamesByType(reader.header.tagsInfo)
                            ),
                            tempFilesFactory = tmp,
                            inputConcurrency = iConcurrency,
                            outputConcurrency = oConcurrency
                    )

                    // Attached before feeding so the debug lines and intermediate reports cover
                    // every step.
                    corrector.listener = listener

                    SmartProgressReporter.startProgressReport(corrector)

                    // First pass: feeds the tag values of each record to the corrector.
                    reader.records.use { input ->
                        corrector.feedTags(
                                feed = input,
                                tagValuesExtractor = SequenceExtractorsFactory { tagName ->
                                    when {
                                        "targets".equals(tagName, ignoreCase = true) -> {
                                            // "targets", in any letter case, gathers every
                                            // Targets-type tag into one array in header order. The
                                            // !! and the cast throw if a record lacks the value or
                                            // holds another value kind.
                                            val targetTags = reader.header.tagsInfo.allTagsOfType(TagType.Targets)
                                            val extractor: (MicRecord) -> Array<NSequenceWithQuality> = { record ->
                                                Array(targetTags.size) { tagIndex ->
                                                    (record.tags[targetTags[tagIndex]]!! as SequenceQualityTagValue).data
                                                }
                                            }
                                            extractor
                                        }
                                        else -> {
                                            // Any other name resolves to a single tag and yields a
                                            // one-element array.
                                            val tagIndex = reader.header.tagsInfo[tagName]
                                            val extractor: (MicRecord) -> Array<NSequenceWithQuality> = { record ->
                                                arrayOf((record.tags[tagIndex]!! as SequenceQualityTagValue).data)
                                            }
                                            extractor
                                        }
                                    }
                                },
                                tagsWeightExtractor = { it.weight.toDouble() },
                                additionalValues = { allTagsToProcess.map { tagInfo -> it.tags[tagInfo] }.toTypedArray() }
                        )
                    }

                    // Must follow feeding and precede joinRecords, which relies on the state that
                    // finish completes.
                    corrector.finish()

                    // The header is marked unsorted with sortingLevel 0, because records are
                    // written in the order joinRecords emits them. The resolved params are
                    // recorded as this step's parameters.
                    MicRecordWriter(destination).use { output ->
                        output.writeHeader(
                                reader.header
                                        .copy(tagsInfo = reader.header.tagsInfo.copy(sortingLevel = 0, sorted = false))
                                        .withStepParams(RefineTagsCmd, params)
                        )

                        // Second pass: reader.records is opened again to pair each original record
                        // with its corrected tags.
                        reader.records.use { input ->
                            val port: OutputPort<MicRecord> = corrector.joinRecords(input) { record: MicRecord, correctedTags: Array<TagValue> ->
                                record.withTags(TagTuple(*reader.header.tagsInfo.map { tagInfo ->
                                    val correctedTagIdx = allTagsToProcess.indexOf(tagInfo)
                                    /**
                                     * Tags not selected for processing keep their original value.
                                     * Selected tags take the corrected value at the same index,
                                     * found by a linear indexOf for each tag of each record.
                                     */
                                    if (correctedTagIdx == -1) record.tags[tagInfo]
                                    else correctedTags[correctedTagIdx]
                                }.toTypedArray()))
                            }
                            // take returns null once the joined stream is exhausted, which ends
                            // the loop.
                            while (true) {
                                val record = port.take() ?: break
                                output.writeRecord(record)
                            }
                        }

                        // The corrector's critical thresholds are appended to those already in the
                        // input footer.
                        val footer = reader.footer.run {
                            copy(thresholds = thresholds + corrector.criticalThresholds)
                        }

                        // The footer gets a TagCorrectionCmdReport listing the input and output
                        // paths and the tool version, with the corrector's report attached.
                        output.setFooter(footer.addReport(
                                RefineTagsCmd,
                                TagCorrectionCmdReport("", listOf(source).map { it.toString() },
                                        listOf(destination).map { it.toString() },
                                        VersionInfo.getVersionInfoForArtifact("mitool").shortestVersionString).apply {
                                    correction = corrector.report
                                })
                        )
                    }

                    // The final report goes to the report and JSON files when they are given. It
                    // is echoed to standard output unless --no-stdout-report is set, but these
                    // marker lines are always printed.
                    println("=== Begin final report ===")
                    corrector.report.writeToStdoutAndTo(reportFile, jsonReportFile, !noStdoutReport)
                    println("=== End final report ===")
                }
            }
        }
    }
}
