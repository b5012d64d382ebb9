/*
 * Splits the records of a .mic file into several output files, using a tab-separated table that
 * maps combinations of tag values to output file names. The table is parsed and validated first.
 * Each row then becomes a key of typed tag values that points to the index of its output file. One
 * writer is opened per distinct file name, and each writer copies the input header and footer.
 * Every record read is turned into a key of the same shape and written to the matching writer, or
 * dropped.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.search.ConcurrencyLimit
import com.fentatro.search.MicRecordReader
import com.fentatro.search.MicRecordWriter
import com.fentatro.util.SmartProgressReporter
import java.nio.file.Files
import java.nio.file.Paths

internal class FilterByTagTable : CliktCommand(name = "filter-by-tag-table") {
    private val source by argument(
        help = "Input *.mic file"
    )
        .path(mustExist = true)
        .withType(InputFileType.MIC)
    private val table by argument(
        help = "Input tag table - tab-separated table with header setting tag names and cells tag values that are to be matched, last column pointing to the output file name."
    )
        .path(mustExist = true)
        .withType(InputFileType.TSV)

    private val readerConcurrency = 6
    private val writerConcurrency = 6

    override fun run() {
        // Blank lines are skipped and cells trimmed, so a trailing newline or padded cells add no
        // extra rows or mismatched values.
        val tableRows = Files.readAllLines(table, Charsets.UTF_8)
            .filter(String::isNotBlank)
            .map { it.split('\t').map(String::trim) }

        ValidationException.require(tableRows.size > 1) {
            "Tag table must have at least one row after the header"
        }

        val table = tableRows.drop(1)
        // -1 due to the last column containing the output file name
        val numberOfMatchingTags =
            ValidationException.requireTheSame(table.map(List<*>::size)) { "Inconsistent number of columns" } - 1
        // Sorting deduplicates the file names and fixes their order, so each name gets a stable
        // index into the writer list built below.
        val tagContainers = table.map { it.last() }.toSortedSet().toList()
        val containersIndex = tagContainers.withIndex().associate { it.value to it.index }

        MicRecordReader(source, readerConcurrency).use { reader ->
            val header = tableRows.first()
            // The header may leave out the name of the file column, so it holds either as many
            // cells as matching tags or one more.
            ValidationException.require(numberOfMatchingTags == header.size || numberOfMatchingTags == header.size - 1) {
                "Malformed table, wrong number of cells in the header"
            }
            val header2tagIndex = header.subList(0, numberOfMatchingTags).map { reader.header.tagsInfo[it] }

            // Rows with the same key collapse into one entry, and the later row wins.
            val filters = table.associate { row ->
                val containerIndex = containersIndex[row.last()]!!
                val key = row.dropLast(1).mapIndexed { i, cell ->
                    when (header2tagIndex[i].valueType) {
                        // Sequence-typed cells become NucleotideSequence so they compare equal to
                        // the keys built from records below.
                        TagValueType.Sequence, TagValueType.SequenceAndQuality -> NucleotideSequence(cell)
                        TagValueType.NonSequence -> cell
                    }
                }
                key to containerIndex
            }

            SmartProgressReporter.startProgressReport("Filtering records", reader)

            ConcurrencyLimit(writerConcurrency).let { limit ->
                tagContainers.map { name ->
                    MicRecordWriter(Paths.get(name), limit).also {
                        it.writeHeader(reader.header)
                        it.setFooter(reader.footer)
                    }
                }
            }.use { writers ->
                while (true) {
                    // A null from take() marks the end of input.
                    val record = reader.take() ?: break
                    // the same tags as in the table header, converted to the table's cell types
                    val key = header2tagIndex.map { info ->
                        val value = record.tags.values[info.index]
                        when (info.valueType) {
                            TagValueType.Sequence, TagValueType.SequenceAndQuality ->
                                AbstractPresetBundleRaw.toNucleotideSequence(value)!!

                            TagValueType.NonSequence -> value.toString()
                        }
                    }
                    // Records whose tag values match no table row are not written anywhere.
                    filters[key]?.let { writers[it].writeRecord(record) }
                }
            }
        }
    }
}
