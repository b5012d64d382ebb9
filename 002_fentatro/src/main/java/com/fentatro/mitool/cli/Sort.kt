/*
 * Sorts the records of a mic file by one or more tags and writes them to a new mic file. It builds
 * one comparator per tag and runs a disk-backed hash sort once per tag, starting from the last
 * tag. Each pass's sorted port becomes the input of the next pass. The writer gets a header
 * carrying the new sorting before any record is written. Temporary files for each pass are deleted
 * when that pass's port is drained or closed.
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
import com.fentatro.app.ApplicationException
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.app.logger
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.container.MicRecordsSorting
import com.fentatro.qc.EntityComparator
import com.fentatro.qc.FastqReader
import com.fentatro.qc.HashOnDiskSorter
import com.fentatro.qc.MicRecord
import com.fentatro.qc.MicRecordReader
import com.fentatro.qc.Ports
import com.fentatro.qc.RecordContainerWriter
import com.fentatro.qc.TempFiles
import java.nio.file.Path
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.ToIntFunction

class Sort : CliktCommand(name = "sort",
                          help = "Sort *.mic file by tags.") {

    private val useLocalTemp by option("--use-local-temp",
        help = "Put temporary files in the same folder as the ")
        .flag()

    /**
     * Applied to the reader before sorting, so only the first N input records are sorted; null
     * means no limit.
     */
    private val limitInput by option("--limit-input",
        help = "Limit reads to process from input")
        .long()

    /**
     * Applied after sorting, so it keeps the first N records in sorted order; null means no limit.
     */
    private val limitOutput by option("--limit-output",
        help = "Limit reads to write after sorting")
        .long()

    val input: Path by argument(help = "Input *.mic file")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
        .withType(InputFileType.MIC)

    val output: Path by argument(help = "Output sorted by tags")
        .path()
        .withType(InputFileType.MIC)

    /**
     * Order matters: the first tag is the primary key, and later tags only order records whose
     * earlier tags are equal.
     */
    private val sortingTags by option("-s", "--sorting-tag",
        help = "Tags to sort records by. " +
                "If there are several tags for sort, records will be sorted by the first, " +
                "then the second tag, etc..")
        .multiple()

    /**
     * Lazy, so the temp location is only created when first used inside the sort, after validation
     * and the already-sorted check have passed; the negated flag goes to TempFiles.create as its
     * third argument.
     */
    private val tmp by lazy { TempFiles.create(output, ".presort", !useLocalTemp) }

    override fun run() {
        // Guarantees at least one comparator, which the require before the fold depends on.
        ValidationException.requireNotEmpty(sortingTags) { "Please specify --sorting-tag" }
        MicRecordReader(input, 6).use { mic ->
            val sorting = MicRecordsSorting(sortingTags, true)

            // Runs before the writer is created, so when it fails no output file is opened.
            if (sorting == mic.header.sorting)
                throw ApplicationException("Input already sorted in requested order", false)

            RecordContainerWriter(output).use { writer ->
                writer.writeHeader(mic.header.copy(sorting = sorting))
                writer.setFooter(mic.footer)

                val sortedReader = (if (limitInput == null) mic else AbstractPresetBundleRaw.limit(mic, limitInput!!)).use { reader ->
                    val comparators = sortingTags.map { tag ->
                        val groupTag = mic.findTag(tag)
                        // The key for each tag is the nucleotide sequence that the tag's search
                        // result resolves to in the record.
                        EntityComparator.compareBy { record: MicRecord -> groupTag.extractS(record) }
                    }
                    val tempRoot = tmp
                    val settings = mic.index.settings
                    require(comparators.isNotEmpty())
                    // Sorting by the last tag first leaves the first tag as the primary order
                    comparators.reversed().foldIndexed(reader as FastqReader<MicRecord>) { step, acc, comparator ->
                        val port = acc.reportProgress(
                            if (comparators.size == 1) "Sorting records"
                            else "Sorting records, step ${step + 1} of ${comparators.size}")
                        // Including the step index and a random int gives each pass, and each run,
                        // its own temp path.
                        val tempDest = tempRoot.addSuffix("group_by_tags.$step" + ThreadLocalRandom.current().nextInt())
                        // Records are bucketed by the comparator's hash and ordered within buckets
                        // by the comparator; the settings states are passed through unchanged.
                        val sortedPort = HashOnDiskSorter(
                            MicRecord::class.java,
                            ToIntFunction<MicRecord> { comparator.hashCode(it) },
                            comparator.comparator(), 5, tempDest, 8, 8,
                            settings.outputState, settings.inputState,
                            268435456L, 20000L
                        ).sort(port)
                        // Temporary files are removed once the sorted records are exhausted or the port is closed
                        val cleaningPort = object : OutputPort<MicRecord> by sortedPort {
                            // Makes closing idempotent, because close can be reached both from
                            // take on exhaustion and from the caller.
                            private val isClosed = AtomicBoolean(false)

                            override fun take(): MicRecord? {
                                val record = sortedPort.take()
                                if (record == null)
                                    // Frees the sorter and its temp files as soon as the last
                                    // record has been read, rather than waiting for an explicit
                                    // close.
                                    close()
                                return record
                            }

                            override fun close() {
                                if (isClosed.compareAndSet(false, true)) {
                                    sortedPort.close()
                                    tempDest.delete()
                                }
                            }
                        }
                        // Progress is read from the raw sorted port while records flow through the
                        // cleaning wrapper; the result becomes the accumulator for the next tag.
                        Ports.withProgress(cleaningPort, sortedPort)
                    }
                }
                val port = (if (limitOutput == null) sortedReader else AbstractPresetBundleRaw.limit(sortedReader, limitOutput!!))
                    .reportProgress("Writing result")
                try {
                    while (true) {
                        val record = port.take() ?: break
                        writer.writeRecord(record)
                    }
                } finally {
                    // Closing the final port in finally removes the last pass's temp files even
                    // when writing throws.
                    sortedReader.close()
                }
            }
        }
        logger.progress { "Sorting finished" }
    }
}
