/*
 * Splits the records of a .mic file into several output files by exact matching of tag sequences
 * against a tab-separated table. The header row names the tags, and each later row gives the tag
 * values plus a last cell holding an output file name. Each distinct file name gets an index in
 * sorted order, and each tuple of tag values is mapped to that index. Records are then streamed
 * from the reader and written through the writer at the matched index. Records that match no row
 * are skipped. All writers share one concurrency limiter and copy the input header and footer.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.qc.ConcurrencyLimiter
import com.fentatro.qc.MicRecordReader
import com.fentatro.qc.RecordContainerWriter
import com.fentatro.util.SmartProgressReporter

import java.nio.file.Files
import java.nio.file.Paths

class FilterByTagTable : CliktCommand(name = "filter-by-tag-table") {
    private val source by argument(help = "Input *.mic file")
        .path(true)
        .withType(InputFileType.MIC)

    private val table by argument(help = "Input tag table - tab-separated table with header setting tag names and cells tag values that are to be matched, last column pointing to the output file name.")
        .path(true)
        .withType(InputFileType.TSV)

    private val readerConcurrency = 6
    private val writerConcurrency = 6

    override fun run() {
        // Blank lines are dropped and every cell is trimmed before any counting.
        val rows = Files.readAllLines(table, Charsets.UTF_8)
            .filter { it.isNotBlank() }
            .map { it.split('\t').map(String::trim) }

        // At least two non-blank lines are needed: the header and one data row.
        if (rows.size < 2) throw PrintMessage("Tag table must have at least one row after the header", true)
        val tagTable = rows.drop(1)

        // Every data row must have the same number of cells. The tag count is that number minus
        // the file-name cell, so rows of 3 cells give 2 tags.
        val columnCount = tagTable
            .map { it.size }
            .toSet()
            .let {
                if (it.size != 1) {
                    throw PrintMessage("Inconsistent number of columns", true)
                }
                it.first() - 1
            }

        // The header may or may not contain a cell for the output file column
        val columnHeadersTmp = rows.first().let {
            // With 3-cell rows, the header may be "A, B" or "A, B, out". Any other width is
            // rejected.
            if (columnCount == it.size || columnCount == it.size - 1)
                it
            else
                throw PrintMessage("Malformed table, wrong number of cells in the header", true)
        }

        // Only the first columnCount header cells are used as tag names.
        val rawTags = columnHeadersTmp.subList(0, columnCount)

        // The sorted set removes duplicate file names, and the resulting order fixes each class
        // index. The writers list is later built in this same order.
        val classes = tagTable
            .map { it.last() }
            .toSortedSet().toList()

        val classesMap = classes.mapIndexed { i, c -> c to i }.toMap()

        // If two rows share the same tag values, the later row's class replaces the earlier one.
        val tagTableMap = tagTable.associate {
            // The !! cannot fail, because classesMap was built from these same last cells.
            it.dropLast(1).map(::NucleotideSequence) to classesMap[it.last()]!!
        }

        MicRecordReader(source, readerConcurrency).use { reader ->
            SmartProgressReporter.startProgressReport("Filtering records", reader)

            // Tag names are looked up in the input header once, before the record loop, and keep
            // the table's column order.
            val tags = rawTags.map { reader.header.findTag(it) }

            val limiter = ConcurrencyLimiter(writerConcurrency)

            val writers = classes.map {
                // Each output file name is used as a path as written, so relative names resolve
                // against the working directory.
                RecordContainerWriter(Paths.get(it), limiter).apply {
                    writeHeader(reader.header)
                    footer = reader.footer
                }
            }

            writers.use {
                while (true) {
                    // take returns null when input is exhausted, which ends the loop.
                    val record = reader.take() ?: break
                    // The list of target sequences is compared against the table keys by equality,
                    // so a match requires every tag to equal its cell in column order.
                    val recordTags = tags.map { record.resolveSequence(it).target.sequence }
                    tagTableMap[recordTags]?.also { category ->
                        writers[category].writeRecord(record)
                    }
                }
            }
        }
    }
}
