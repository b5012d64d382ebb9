package com.fentatro.mitool.cli

import com.fentatro.qc.ConcatFastqReader
import com.fentatro.qc.FastqReader
import com.fentatro.qc.FastqReaderList
import com.fentatro.qc.FastqWriter
import com.fentatro.qc.FileFastqReader
import com.fentatro.qc.PairedFastqReader
import com.fentatro.qc.PairedFastqWriter
import com.fentatro.qc.RawRecord
import com.fentatro.qc.RecordWriter
import java.nio.file.Path

object Util {
    private fun readers(paths: List<Path>) =
            FastqReaderList(paths.map { FileFastqReader(it.toFile()) })

    /**
     * Each inner list is one read set concatenated in order; two sets become paired reads, and any
     * count other than one or two, including zero, a plain concatenation.
     */
    fun seqReaderConcat(file: List<List<Path>>): FastqReader<RawRecord> = when (file.size) {
        1 -> readers(file[0])

        2 -> PairedFastqReader(
                readers(file[0]),
                readers(file[1]))

        else -> ConcatFastqReader(*file.map { readers(it) }.toTypedArray())
    }

    /**
     * Two paths form a read pair rather than being concatenated; none or three and more are read
     * one after another.
     */
    fun seqReader(file: List<Path>): FastqReader<RawRecord> = when (file.size) {
        1 -> FileFastqReader(file[0].toFile())

        2 -> PairedFastqReader(
                file[0].toFile(),
                file[1].toFile())

        else -> ConcatFastqReader(*file.map { FileFastqReader(it.toFile()) }.toTypedArray())
    }

    /**
     * An empty list also reaches the exception.
     */
    fun seqWriter(file: List<Path>): RecordWriter<RawRecord> = when (file.size) {
        1 -> FastqWriter(file[0].toFile())
        2 -> PairedFastqWriter(file[0].toFile(), file[1].toFile())
        else -> throw IllegalArgumentException("Can't create writer for more than two fastq files")
    }
}
