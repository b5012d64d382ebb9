/*
 * Searches the sequence taken from one column of an input TSV against a database read from a
 * second TSV, and writes each input row with result columns appended to an output TSV. run1 reads
 * search parameters from a JSON file, builds a Database from the database rows after skipping
 * their header, and creates the search object from both. Each input row gets a running number
 * inside a synchronized wrapper. A ParallelProcessor with a buffer of 512 and the chosen thread
 * count then searches the rows, and ordering by that number restores input order before writing.
 * Rows that end up as empty strings are not written.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.CUtils
import cc.redberry.pipe.Processor
import cc.redberry.pipe.blocks.ParallelProcessor
import cc.redberry.pipe.util.SimpleProcessorWrapper
import cc.redberry.pipe.util.SimpleProcessorWrapperSynchronized
import cc.redberry.pipe.util.forEach
import cc.redberry.pipe.util.ordered
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.options.transformAll
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.file
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.search.SearchParameters
import com.fentatro.search.Database
import com.fentatro.search.JsonSupport
import kotlin.io.path.bufferedReader
import kotlin.io.path.bufferedWriter

class Search : CliktCommand(
    help = "Search each sequence in the input *.tsv file against the provided database.",
    name = "search"
) {
    private val inputFile by argument(help = "Input *.tsv file")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
        .withType(InputFileType.TSV)

    private val outputFile by argument(help = "Output *.tsv file").path()
        .withType(InputFileType.TSV)

    private val alphabet by option("-a", "--alphabet", help = "Alphabet").choice(
        "nucleotide" to NucleotideSequence.ALPHABET,
        "nt" to NucleotideSequence.ALPHABET,
        "amino-acid" to AminoAcidSequence.ALPHABET,
        "aa" to AminoAcidSequence.ALPHABET
    ).required()

    private val targetColumn by option(
        "-c", "--target-column",
        help = "Target column to take query sequence from inside the input *.tsv file"
    ).required()

    private val threads by option(
        "--threads",
        help = "Number of processing threads"
    ).int().transformAll(defaultForHelp = "") {
        // When the option is given more than once, the last value wins. When it is not given at
        // all, the count of available processors is used.
        it.lastOrNull() ?: Runtime.getRuntime().availableProcessors()
    }

    private val dbFile by option(
        "-d", "--database",
        help = "Database in *.tsv format, first column must be sequence, second must be sequence name, first line always skipped."
    ).file(canBeDir = false, mustBeReadable = true).required()

    private val paramsFile by option(
        "-p", "--parameters",
        help = "Database in *.tsv format."
    ).file(canBeDir = false, mustBeReadable = true).required()

    private val hitsOnly by option(
        "--hits-only",
        help = "Output only those lines for which a hit is found"
    ).flag()

    private val notFoundString by option(
        "--not-found-string",
        help = "This string will fill all result cells, if no hits are found"
    ).default("NA")

    /**
     * Delegates to the generic run1 so that S binds to the sequence type of the chosen alphabet.
     */
    override fun run() = run1(alphabet)

    fun <S : Sequence<S>> run1(
        alphabet: Alphabet<S>
    ) {
        val parameters: SearchParameters<*> = JsonSupport.objectMapper.readValue(paramsFile)
        // The Database is built inside useLines because the reader is closed as soon as the block
        // returns.
        val db = dbFile.bufferedReader(bufferSize = 131072).useLines { lines ->
            val it = lines.iterator()
            if (!it.hasNext()) throw CliktError("Database is empty.")
            it.next() //header
            Database(
                alphabet,
                it.asSequence()
                    .filter { it.isNotEmpty() }
                    .map {
                        // Each non-empty line is trimmed and split on tabs, and the first two
                        // fields become (sequence, name), so "ACGT\tseq1" gives ("ACGT", "seq1").
                        // A line with no tab makes it[1] throw.
                        it.trim().split('\t').let { it[0] to it[1] }
                    }
            )
        }
        if (db.entries.isEmpty())
            throw CliktError("Database is empty.")
        val search = parameters.createSearch(db)
        inputFile.bufferedReader(bufferSize = 131072).use { reader ->
            val inputLines = reader.lineSequence().iterator()
            if (!inputLines.hasNext()) throw CliktError("Empty input")
            val inputHeaderTitles = inputLines
                .next()
                .split('\t')
            // Tries an exact match on the trimmed header titles first and falls back to a
            // case-insensitive match. With headers "cdr3" and "CDR3" and target "CDR3", the second
            // title is chosen.
            val targetColumnIdx = inputHeaderTitles.indexOfFirst { it.trim() == targetColumn }
                .let {
                    if (it != -1) it
                    else inputHeaderTitles.indexOfFirst { line -> line.trim().equals(targetColumn, true) }
                }
            if (targetColumnIdx == -1) throw CliktError("Can't find the target column.")

            // line counter
            var i = 1
            outputFile.bufferedWriter(bufferSize = 131072).use { writer ->
                i += 1
                // Used to fill not-found cells so that every row has as many columns as the
                // header.
                val numberOfResultColumns = search.getColumnNames().size
                writer.append((inputHeaderTitles + search.getColumnNames()).joinToString("\t")).append('\n')
                var counter = 0L
                CUtils.asOutputPort(Iterable { inputLines })
                    .let {
                        // The numbering runs under a synchronized wrapper, so each record gets a
                        // distinct, increasing index even when several worker threads pull records
                        // at once.
                        SimpleProcessorWrapperSynchronized(it, Processor { v -> counter++ to v })
                    }
                    .let {
                        ParallelProcessor<Pair<Long, String>, Pair<Long, String>>(it, Processor(process@{ (n, searchRecord) ->
                            if (searchRecord.trim().isEmpty()) {
                                // Blank records still produce a numbered pair, so ordering sees no
                                // gap in the numbers. Their empty text is skipped at write time.
                                return@process n to ""
                            }
                            val tokens = searchRecord.splitToSequence('\t').toMutableList()
                            if (tokens.size > inputHeaderTitles.size)
                                throw CliktError(
                                    "Input table record has more columns than it's header line ${tokens.size} > ${inputHeaderTitles.size} (line #${i + n})"
                                )
                            // Keeps a readable value for the error message when the target column
                            // index is past the end of the row.
                            var targetSequence = "no_such_cell"
                            val searchResult = try {
                                targetSequence =
                                    tokens[targetColumnIdx]
                                search.search(alphabet.parse(targetSequence))
                            } catch (e: RuntimeException) {
                                System.err.println("Target sequence = $targetSequence, error ${e.message}")
                                null
                            }
                            // With --hits-only, a miss becomes an empty string and is therefore
                            // never written.
                            if (searchResult == null && hitsOnly) {
                                return@process n to ""
                            }
                            repeat(inputHeaderTitles.size - tokens.size) {
                                tokens.add("")
                            }
                            // Appends the result's column values, or notFoundString repeated once
                            // per result column. With three result columns and the default, that
                            // is "NA", "NA", "NA".
                            tokens.addAll(
                                searchResult?.getColumnNames()
                                    ?: List(numberOfResultColumns) { notFoundString }
                            )
                            tokens.joinToString("\t")
                                .let { n to it }
                        }), 512, threads)
                    }
                    .ordered { (n, _) -> n }
                    .let {
                        // Drops the sequence number once ordering has restored input order.
                        SimpleProcessorWrapper(it, Processor { (_, v) -> v })
                    }.forEach { l ->
                        if (l.isNotEmpty()) {
                            // Only non-empty lines reach the writer, which removes blank inputs
                            // and, with --hits-only, rows without hits.
                            writer.append(l)
                            writer.append('\n')
                        }
                    }
            }
        }
    }
}
