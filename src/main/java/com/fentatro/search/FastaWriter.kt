package com.fentatro.search

import com.fentatro.core.sequence.Sequence
import java.io.File
import java.io.Writer

/**
 * Writes sequences as FASTA, each as a ">header" line and one line of letters; gzipped when the
 * file name ends with ".gz".
 */
class FastaWriter<S : Sequence<S>>(file: File) : AutoCloseable {
    private val writer: Writer = openOutput(file.toPath(), false).bufferedWriter(Charsets.US_ASCII)

    @Synchronized
    fun write(header: String, sequence: S) {
        writer.append('>').append(header).append('\n')
            .append(sequence.toString()).append('\n')
    }

    override fun close() = writer.close()
}
