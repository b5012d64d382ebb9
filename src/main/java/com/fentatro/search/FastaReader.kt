package com.fentatro.search

import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence
import java.io.BufferedReader
import java.io.File

/** One FASTA record: the header line without '>' and the sequence of its lines joined. */
class FastaRecord<S : Sequence<S>>(val description: String, val sequence: S)

/**
 * Reads FASTA records from [file] in the [alphabet] (letters are upper-cased; blank lines and
 * whitespace inside sequence lines are skipped).
 */
class FastaReader<S : Sequence<S>>(file: File, private val alphabet: Alphabet<S>) : AutoCloseable {
    private val reader: BufferedReader = file.bufferedReader()
    private var nextHeader: String? = null

    /** The next record, or null at the end of the file. */
    fun nextRecord(): FastaRecord<S>? {
        var header = nextHeader
        while (header == null) {
            val line = reader.readLine() ?: return null
            if (line.startsWith(">"))
                header = line.substring(1)
            else
                require(line.isBlank()) { "FASTA text before the first '>' header: $line" }
        }
        nextHeader = null
        val sequence = StringBuilder()
        while (true) {
            val line = reader.readLine() ?: break
            if (line.startsWith(">")) {
                nextHeader = line.substring(1)
                break
            }
            line.forEach { if (!it.isWhitespace()) sequence.append(it.uppercaseChar()) }
        }
        return FastaRecord(header, alphabet.parse(sequence.toString()))
    }

    override fun close() = reader.close()
}
