package com.fentatro.search

import java.io.File
import java.nio.file.Path

/**
 * Writes read i of each record to FASTQ file i, so a record must hold one read per file. With
 * [append], existing files are added to instead of replaced.
 */
class SequenceWriterFiles(append: Boolean, vararg files: Path) : SequenceWriter<ReadSequences> {
    private val writers = files.map { FastqWriter(it, append) }

    override fun write(record: ReadSequences) {
        require(record.size == writers.size) {
            "Read ${record.id} has ${record.size} reads, expected ${writers.size}"
        }
        for (i in writers.indices) writers[i].write(record.reads[i])
    }

    override fun close() {
        var error: Throwable? = null
        for (writer in writers)
            try {
                writer.close()
            } catch (e: Throwable) {
                if (error == null) error = e else error.addSuppressed(e)
            }
        if (error != null) throw error
    }
}

/** Single-end reads to one FASTQ file. */
class SequenceWriterFile(file: File) : SequenceWriter<ReadSequences> by SequenceWriterFiles(false, file.toPath())

/** Paired-end reads to an R1 and an R2 FASTQ file. */
class SequenceWriterPair(file1: File, file2: File) :
    SequenceWriter<ReadSequences> by SequenceWriterFiles(false, file1.toPath(), file2.toPath())
