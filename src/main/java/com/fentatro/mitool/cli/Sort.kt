/*
 * Reads a *.mic record file, checks the requested sorting tags against its header, and writes the
 * records to a new file ordered by those tags. The run method turns tag names and tag types into
 * header tag info and requires them to be the leading tags of the hierarchy. It then writes the
 * updated header and the input footer before any records. Sorting is a chain of on-disk sorter
 * passes, one per tag, from the deepest requested tag to the first. Optional limits cut the input
 * before sorting and the output after it.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.OutputPort
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.long
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.app.logger
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import com.fentatro.search.CloseAction
import com.fentatro.search.HashStrategy
import com.fentatro.search.MicRecordReader
import com.fentatro.search.MicRecordWriter
import com.fentatro.search.OnDiskSorterBuilder
import com.fentatro.search.ProgressPorts
import com.fentatro.search.Rank
import com.fentatro.search.ReportingOutputPort
import com.fentatro.search.TempDestinations
import com.fentatro.search.value
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.ToIntFunction

class Sort : CliktCommand(help = "Sort *.mic file by tags.", name = "sort") {
    private val useLocalTemp by option("--use-local-temp", help = "Put temporary files in the same folder as the ")
        .flag()
    private val limitInput: Long?
            by option("--limit-input", help = "Limit reads to process from input").long()
    private val limitOutput: Long?
            by option("--limit-output", help = "Limit reads to write after sorting").long()
    val input: Path by argument(help = "Input *.mic file").path(
        mustExist = true,
        canBeDir = false,
        mustBeReadable = true
    ).withType(InputFileType.MIC)
    val output: Path by argument(help = "Output sorted by tags").path().withType(InputFileType.MIC)
    private val sortingTags: List<String> by option(
        "-s", "--sorting-tag",
        help = "Tags to sort records by."
    ).multiple()
    private val sortingTagTypes: List<String> by option(
        "--sorting-tag-type",
        help = "Tag types to sort records by. Possible values: ${TagType.values().joinToString(", ") { it.name }}"
    ).multiple()

    /**
     * Created only on first use inside the sort, so a run that fails validation creates no
     * temporary destination; the flag is passed inverted.
     */
    private val tmp: CloseAction by lazy { TempDestinations.create(output, ".presort", !useLocalTemp) }

    override fun run() {
        ValidationException.requireNotEmpty(sortingTags + sortingTagTypes) {
            "Please specify --sorting-tag or --sorting-tag-type"
        }

        MicRecordReader(input, 6).use { inputReader ->

            val requestedSortingStructure = mutableSetOf<TagInfo>()
            // Collecting into a set means a tag named directly and also reached through its tag
            // type counts once.
            requestedSortingStructure.addAll(sortingTags.map { inputReader.header.tagsInfo[it] })
            requestedSortingStructure.addAll(
                sortingTagTypes.flatMap { str ->
                    TagType.fromName(str)?.let { inputReader.header.tagsInfo.allTagsOfType(it) }
                        ?: throw ValidationException("Unknown tag type $str")
                }
            )
            // After sorting by index, the tag at position i must have index i, so the requested
            // tags must be exactly indices 0 to n-1; for example, indices 0 and 2 fail because
            // position 1 holds index 2.
            requestedSortingStructure.sortedBy { it.index }.run {
                ValidationException.requireEmpty(
                    filterIndexed { index, tagInfo -> tagInfo.index != index }
                ) { "Requested sorting have gaps in hierarchy of ${inputReader.header.tagsInfo.map { it.name }}" }

                // The sorting level becomes the number of requested tags, and the output is marked
                // as hash-sorted.
                val outputTagsInfo = inputReader.header.tagsInfo.copy(sortingLevel = size, hashSorted = true)

                // For example, asking for tags 0 and 1 on an input whose header already has
                // sorting level 2 and is hash-sorted gives an equal copy, and the command stops
                // before writing anything.
                if (outputTagsInfo == inputReader.header.tagsInfo)
                    throw ValidationException("Input already sorted in requested order", false)

                MicRecordWriter(output).use { w ->
                    w.writeHeader(inputReader.header.copy(tagsInfo = outputTagsInfo))
                    // The footer is taken from the input as is, since sorting only reorders the
                    // records.
                    w.setFooter(inputReader.footer)

                    val limitedInput: ReportingOutputPort<MicRecord> =
                        if (limitInput != null)
                            // The limit applies before sorting, so only the first N records read
                            // are sorted and written.
                            AbstractPresetBundleRaw.limit(inputReader, limitInput!!)
                        else
                            inputReader

                    // There is one hash strategy per sorting level. Each reads the tag value at
                    // its own position and compares those values in their natural order.
                    val sorted = limitedInput.use { source ->
                        val hashStrategies = (0 until outputTagsInfo.sortingLevel).map { tagIdx ->
                            object : HashStrategy {
                                override val propertyComparator: Comparator<Rank> = Comparator.naturalOrder()
                                override fun property(entity: Any): Rank = (entity as MicRecord).tags.tags[tagIdx].value
                                override fun hashCode(entity: Any): Int =
                                    (entity as MicRecord).tags.tags[tagIdx].value.hashCode()
                            }
                        }
                        val tempRoot = tmp
                        val cacheConfig = inputReader.indexTable.cacheConfig()
                        // With an empty list, the fold would return the unsorted source unchanged,
                        // and it would be written under a header marked as sorted.
                        require(hashStrategies.isNotEmpty())

                        // Passes run in reverse tag order. For levels 0, 1 and 2, the passes use
                        // tags 2, 1 and 0, so the last pass orders by the first tag. The fold
                        // index counts passes, so tag 2 is reported as step 1 of 3.
                        hashStrategies.reversed()
                            .foldIndexed(source) { index, acc, hashStrategy ->
                                val reportCount = if (hashStrategies.size == 1) "Sorting records"
                                else "Sorting records, step ${index + 1} of ${hashStrategies.size}"

                                val reportingPort = acc.withProgressReport(reportCount)

                                // A random number is added to the pass index so that temporary
                                // names do not clash between runs that share the same temporary
                                // root.
                                val tmpFile = tempRoot.child("group_by_tags.$index${ThreadLocalRandom.current().nextInt()}")

                                val sorterPort =
                                    OnDiskSorterBuilder(
                                        MicRecord::class.java,
                                        ToIntFunction<MicRecord> { hashStrategy.hashCode(it) },
                                        hashStrategy.comparator(),
                                        5,
                                        tmpFile,
                                        8,
                                        8,
                                        cacheConfig.outputState(),
                                        cacheConfig.inputState(),
                                        268435456L,
                                        20000L,
                                    ).build(reportingPort)

                                // temporary sorter data is deleted once the port is drained or closed
                                ProgressPorts.withProgress(
                                    object : OutputPort<MicRecord> by sorterPort {
                                        // The flag makes close run once. It can be reached both
                                        // from take at the end of the data and from outside, and
                                        // sorter data must not be cleaned up twice.
                                        private val isClosed = AtomicBoolean(false)

                                        override fun take(): MicRecord? {
                                            val record = sorterPort.take()
                                            // A null record means this pass is drained. Closing at
                                            // once removes its temporary data while later passes
                                            // are still running.
                                            if (record == null)
                                                close()
                                            return record
                                        }

                                        override fun close() {
                                            if (isClosed.compareAndSet(false, true)) {
                                                sorterPort.close()
                                                tmpFile.cleanup()
                                            }
                                        }
                                    },
                                    sorterPort
                                )
                            }
                    }

                    val limitedOutput: ReportingOutputPort<MicRecord> =
                        if (limitOutput != null)
                            // This limit applies after sorting, so it keeps the first N records in
                            // sorted order.
                            AbstractPresetBundleRaw.limit(sorted, limitOutput!!)
                        else
                            sorted

                    val resultPort = limitedOutput.withProgressReport("Writing result")
                    try {
                        while (true) {
                            val record = resultPort.take() ?: break
                            w.writeRecord(record)
                        }
                    } finally {
                        // Closing in the finally block runs even when writing fails, or when the
                        // output limit stops reading before take returns null.
                        sorted.close()
                    }
                }
            }
        }

        // This is logged only after the reader and writer have been closed.
        logger.progress { "Sorting finished" }
    }
}
