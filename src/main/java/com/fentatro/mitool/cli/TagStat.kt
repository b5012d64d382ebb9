/*
 * Counts the records of a MIC file grouped by the values of one or more tags and writes a report
 * to a file or stdout. Without `--count-unique`, a `TagCounter` tallies every record in memory.
 * With `--count-unique`, copies of the records are sorted on disk by each grouping tag plus the
 * molecule tag, so each group arrives contiguously with equal molecule values adjacent. A single
 * streaming pass then counts occurrences, total weight and distinct values per group. Both
 * branches build a `write` lambda that runs only once the output stream is open, under one
 * progress stage.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.CUtils
import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.util.asSequence
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.optional
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.stats.writeTagStatReport
import com.fentatro.mitool.stats.writeUniqueTagStatReport
import com.fentatro.search.GroupedPorts
import com.fentatro.search.HashStrategy
import com.fentatro.search.MicRecordReader
import com.fentatro.search.OnDiskSorterBuilder
import com.fentatro.search.ProgressPorts
import com.fentatro.search.Rank
import com.fentatro.search.TagCounter
import com.fentatro.search.TempDestinations
import com.fentatro.search.UniqueTagStats
import com.fentatro.util.ProgressAndStage
import com.fentatro.util.SmartProgressReporter
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.ToIntFunction

class TagStat: CliktCommand(name = "tag-stat") {
    internal val tags by option("--tags", "-t", help = "Name(s) of the tags to export").multiple(required = true)

    internal val top by option(
        "-l",
        "--top",
        help = "Output only the top N groups, ranked by count — or by the distinct-value count when --count-unique is set.",
    ).int()

    private val countUnique by option(
        "-u",
        "--count-unique",
        help = "Also count the number of distinct values of this tag (e.g. UMI) within each group of --tags. " +
            "Adds a deduplicated molecule count column (e.g. per-(cell, feature) UMI count). " +
            "Rows are emitted in group order; use --top to rank by the distinct count.",
    )

    private val useLocalTemp by option(
        "--use-local-temp",
        help = "When using --count-unique, put the sort's temporary files in the same folder as the output file " +
            "instead of the system temp folder.",
    ).flag()

    private val source by argument(help = "Input *.mic file").path(mustExist = true).withType(InputFileType.MIC)

    private val destination by argument(help = "Output *.txt file, if not specified, output will be printed to stdout")
        .path()
        .optional()

    /**
     * Wraps the file stream in a 1,000,000-byte buffer. Without a destination it returns
     * `System.out` instead.
     */
    private fun openOutput(): PrintStream = destination?.let { out ->
        PrintStream(BufferedOutputStream(FileOutputStream(out.toFile()), 1_000_000))
    } ?: System.out

    // Default: the system temp folder; --use-local-temp keeps them beside the output.
    private val tmp by lazy {
        // Because the value is lazy, it is resolved only when the `--count-unique` branch reads
        // it. Without a destination the name-based location is used and `--use-local-temp` has no
        // effect.
        destination?.let { TempDestinations.forOutput(it, ".count-unique", !useLocalTemp) }
            ?: TempDestinations.forName("tag-stat-count-unique")
    }

    override fun run() {
        // Validation runs before the input is opened, so bad arguments fail without reading any
        // data.
        requireValidTagStatArgs(tags, countUnique, top)
        MicRecordReader(source, 6).use { reader ->
            val tagsForExport = tags.map { reader.header.tagsInfo[it] }
            val moleculeTagName = countUnique
            val ps = ProgressAndStage("Writing result", 0.0)
            val write: (Appendable) -> Unit
            if (moleculeTagName != null) {
                val moleculeTag = reader.header.tagsInfo[moleculeTagName]
                // Each record handed to the sorter carries its own copy of the tags container
                // along with its weight.
                var sortedPort = reader.map2 { r -> MicRecord(r.tags.copy(), r.weight) }
                // one sort key per exported tag plus the molecule tag
                val comparators = (tagsForExport + moleculeTag).map { tagInfo ->
                    object : HashStrategy {
                        override val propertyComparator: Comparator<Rank> = Comparator.naturalOrder()

                        // The hash comes from the same rank that `property` compares, so records
                        // with equal keys hash alike.
                        override fun hashCode(entity: Any): Int = (entity as MicRecord).tags.items[tagInfo.index].rank().hashCode()

                        override fun property(entity: Any): Rank = (entity as MicRecord).tags.items[tagInfo.index].rank()
                    }
                }
                val tempRoot = tmp
                val stateBuilder = reader.indexTable.cacheConfig()
                // The budget is a sixteenth of the maximum heap, clamped to 256 MiB–2 GiB. For
                // example, an 8 GiB heap gives 512 MiB, while a 2 GiB heap gives 128 MiB, which is
                // raised to 256 MiB.
                val memoryBudget = (Runtime.getRuntime().maxMemory() / 16L).coerceIn(268_435_456L, 2_147_483_648L)
                // The list always holds at least the molecule tag, so it can never be empty here.
                require(comparators.isNotEmpty())
                // on-disk sort, one pass per key, starting from the last key
                for ((i, comparator) in comparators.reversed().withIndex()) {
                    // Here `i` counts passes over the reversed list, so the labels read "step 1 of
                    // 3" through "step 3 of 3".
                    val input = sortedPort.withProgressReport(
                        if (comparators.size == 1) "Sorting records"
                        else "Sorting records, step ${i + 1} of ${comparators.size}"
                    )
                    // Each pass gets its own directory, named from the pass index plus a random
                    // integer.
                    val tempDest = tempRoot.child("count-unique.$i" + ThreadLocalRandom.current().nextInt())
                    // The sorter consumes the previous pass's port and spills to `tempDest` within
                    // `memoryBudget`. It uses state objects built from the reader's index-table
                    // cache config for its output and input sides.
                    val sorter = OnDiskSorterBuilder(
                        MicRecord::class.java,
                        ToIntFunction<MicRecord> { comparator.hashCode(it) },
                        comparator.comparator(),
                        5,
                        tempDest,
                        8,
                        8,
                        stateBuilder.outputState(),
                        stateBuilder.inputState(),
                        memoryBudget,
                        20000L
                    ).sort(input)
                    // removes this pass's temporary files once the output is drained or closed
                    val cleaningPort = object : OutputPort<MicRecord> by sorter {
                        // The flag makes `close` run only once, even when end-of-stream and the
                        // consumer both call it, including from different threads.
                        private val isClosed = AtomicBoolean(false)

                        override fun take(): MicRecord? {
                            val record = sorter.take()
                            // Closing at end of stream removes this pass's temporary files as soon
                            // as the next pass or the writer has read them all.
                            if (record == null)
                                close()
                            return record
                        }

                        override fun close() {
                            if (isClosed.compareAndSet(false, true)) {
                                sorter.close()
                                tempDest.cleanup()
                            }
                        }
                    }
                    // The next iteration reads this port, which chains the passes; `sorter` serves
                    // as the progress source.
                    sortedPort = ProgressPorts.withProgress(cleaningPort, sorter)
                }
                val sorted = sortedPort
                // Grouping and counting are deferred until `run` opens the output, and the final
                // sorted port is consumed lazily while the report is written.
                write = { out ->
                    val groups = GroupedPorts.groupBy(sorted.withProgressReport("Writing result")) { record ->
                        tagsForExport.map { record.tags.items[it.index].rank() }
                    }.asSequence().map { group ->
                        val groupKey = group.key
                        val stats = UniqueTagStats()
                        // The `previous` value is reset for each group, so a group's first record
                        // always counts as a new distinct value.
                        var previous: Rank? = null
                        // records of a group are sorted by the molecule tag, so each change is a new value
                        for (record in group.asSequence()) {
                            val value = record.tags.items[moleculeTag.index].rank()
                            stats.occurrences += 1L
                            stats.totalWeight += record.weight
                            // For example, molecule values A, A, B, C, C give `occurrences` 5 and
                            // `uniqueCount` 3.
                            if (value != previous) {
                                stats.uniqueCount++
                                previous = value
                            }
                        }
                        // The key holds one rank per exported tag, in `--tags` order.
                        groupKey to stats
                    }
                    writeUniqueTagStatReport(groups, out, tags, moleculeTagName, top)
                }
            } else {
                val agg = TagCounter(tagsForExport)
                SmartProgressReporter.startProgressReport("Counting tags", reader)
                // The whole input is counted before the output is opened.
                for (record in CUtils.it(reader))
                    agg.count(record)
                // The report writer reports its progress through `ps`; in the unique-count branch,
                // `ps` only reaches 1.0 after writing.
                write = { out -> writeTagStatReport(agg.counts, out, tags, top) { ps.progress = it } }
            }
            SmartProgressReporter.startProgressReport(ps)
            // Closing the stream after writing flushes the 1,000,000-byte buffer.
            openOutput().use { write(it) }
            ps.progress = 1.0
        }
    }
}
