/*
 * Splits one input *.mic file into several output files, each picked by a filter expression.
 * Destination pairs of filter and path come from three option sources and are merged lazily. Each
 * filter string is parsed with ANTLR and built against the input header. Each distinct absolute
 * output path gets one writer. Every record is tested against all filters, and per-filter
 * statistics are updated. A record is written once to each distinct path whose filter matched.
 * Reports are printed before the writers close, and writers opened before a parse failure are
 * closed too.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.CUtils
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.transformValues
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.search.ConcurrencyLimit
import com.fentatro.search.MicRecordReader
import com.fentatro.search.MicRecordWriter
import com.fentatro.search.SearchResultFilterLexer
import com.fentatro.search.SearchResultFilterParser
import com.fentatro.util.SmartProgressReporter
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.text.Charsets

class Filter : CliktCommand(name = "filter") {
    /**
     * Each -c occurrence takes exactly two values, the filter first and then the output path.
     */
    private val destinationOptions by option(
        "-c", "--channel",
        help = "Filter expression followed by the destination *.mic file name (it might " +
            "be a good idea to wrap filtering expression in ' (single quote char) to prevent " +
            "interpretation of it's content by the shell)"
    )
        .transformValues(2) { DestinationOption(it[0], Paths.get(it[1])) }
        .multiple()

    private val channelsFromFileOptions by option(
        "-l", "--channels-from-file",
        help = "Load channel list from a two column tab-separated table file (filter + output file name)."
    )
        .path(mustExist = true).multiple().allWithType(InputFileType.TSV)

    private val channelsFromTagTableOptions by option(
        "-t", "--channels-from-tag-table",
        help = "Load channel list from a tab-separated table with header setting tag names and cells " +
            "tag values that are to be matched."
    )
        .path(mustExist = true).multiple().allWithType(InputFileType.TSV)

    /**
     * The merge order is command-line pairs, then list files, then tag tables; this order sets the
     * "Filter #i" numbering in the final report.
     */
    private val allDestinationOptions: List<DestinationOption> by lazy {
        destinationOptions +
            channelsFromFileOptions.flatMap { path ->
                Files.newBufferedReader(path, Charsets.UTF_8).use { reader ->
                    reader.lineSequence().filter { isFilterLine(it) }.map {
                        // Only lines accepted by isFilterLine are split, and each must have
                        // exactly two tab-separated cells: filter, then path.
                        val items = it.split('\t')

                        require(items.size == 2) { "Malformed filter file $path at line \"$it\"" }

                        DestinationOption(items[0], Paths.get(items[1]))
                    }.toList()
                }
            } +
            channelsFromTagTableOptions.flatMap { path ->
                val lines = Files.readAllLines(path, Charsets.UTF_8).filter { it.isNotBlank() }
                // The first non-blank line is the header; first() throws on a file with no
                // non-blank lines.
                val header = lines.first().split('\t').map { it.trim() }
                lines.drop(1).map {
                    val items = it.split('\t')
                    // The last cell is always the output path, so a row has either one cell per
                    // header column or one extra. For example, header "A\tB" and row
                    // "x\ty\tout.mic" give tags x and y, which become "@A=x" and "@B=y" joined by
                    // "&".
                    require(items.size == header.size || items.size == header.size + 1) {
                        "Malformed tag table file $path: wrong number of columns in line \"$it\""
                    }
                    val tags = items.dropLast(1).map { it.trim() }
                    // Each "@name=value" term goes through transformTagQuery before joining; a row
                    // with only the path cell yields an empty filter string.
                    val filter = tags.mapIndexed { i, tagValue -> "@${header[i]}=$tagValue" }
                        .joinToString("&") { it.transformTagQuery() }
                    DestinationOption(filter, Paths.get(items.last()))
                }
            }
    }

    private val source by argument(help = "Input *.mic file")
        .path(mustExist = true)

    private val readerConcurrency = 6
    private val writerConcurrency = 6

    override fun run(): Unit = MicRecordReader(source, readerConcurrency).use { reader ->
        val writerLimiter = ConcurrencyLimit(writerConcurrency)
        val writers = mutableMapOf<Path, MicRecordWriter>()
        val filters = try {
            allDestinationOptions.map { option ->
                with(
                    SearchResultFilterParser(
                        CommonTokenStream(
                            SearchResultFilterLexer(
                                CharStreams.fromString(
                                    option.filter
                                )
                            )
                        )
                    )
                ) {
                    // The filter is built against the input header, so it is tied to this reader.
                    val filter = expression().result.toFilter(reader.header)
                    val filterPath = option.path.toAbsolutePath()
                    // Destinations whose paths resolve to the same absolute path share one writer.
                    // Header and footer are copied from the input only when that writer is first
                    // created.
                    writers.computeIfAbsent(filterPath) {
                        MicRecordWriter(filterPath, writerLimiter).also {
                            it.writeHeader(reader.header)
                            it.setFooter(reader.footer)
                        }
                    }
                    DestinationParsed(filter, filterPath)
                }
            }
        } catch (e: Throwable) {
            // Writers opened before a parse error are closed, then the error is rethrown.
            writers.values.forEach { it.close() }
            throw e
        }

        // Closes all writers once filtering is done
        AutoCloseable { writers.values.forEach { it.close() } }.use {
            SmartProgressReporter.startProgressReport("Filtering records", reader)
            // A set is used so that when two filters on the same path both match, the record is
            // written only once to that file; it is cleared for each record.
            val matched = mutableSetOf<Path>()
            CUtils.it(reader).forEach { rec ->
                matched.clear()
                filters.forEach { parsed ->
                    val filterMatched = parsed.filter.invoke(rec)
                    // The report sees every record, matched or not.
                    parsed.report.consume(rec, filterMatched)
                    if (filterMatched)
                        matched.add(parsed.path)
                }
                // Every path in matched comes from a DestinationParsed whose writer was put in the
                // map during parsing, so the lookup finds it.
                matched.forEach { writers[it]!!.writeRecord(rec) }
            }
            filters.forEachIndexed { i, parsed ->
                println("Filter #$i:")
                println(parsed.report.humanReadable())
            }
        }

        // These checks run only with JVM assertions enabled. After closing, every permit should be
        // back and each writer should have released its output and recordWriter.
        assert(writerLimiter.semaphore.availablePermits() == writerConcurrency)
        assert(writers.values.all { it.output == null && it.recordWriter == null })
    }
}
