package com.fentatro.search

import com.fentatro.app.ApplicationException
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.google.common.io.CountingInputStream
import java.io.BufferedReader
import java.io.File
import java.util.zip.GZIPInputStream

/**
 * Reads a FASTQ file (gzipped when its name ends with ".gz") record by record, numbering the
 * reads from 0. Qualities are Phred+33. Progress is the share of the file's bytes read.
 */
class SingleFastqReader(private val file: File) : ReportingOutputPort<AlignedHit> {
    private val size = file.length()
    private val counter = CountingInputStream(file.inputStream())
    private val reader: BufferedReader =
        (if (file.name.endsWith(".gz")) GZIPInputStream(counter, 1 shl 16) else counter)
            .bufferedReader(Charsets.US_ASCII)
    private var nextId = 0L

    @Volatile
    private var finished = false

    @Synchronized
    override fun take(): AlignedHit? {
        if (finished) return null
        // blank lines between or after records are skipped
        var header = reader.readLine()
        while (header != null && header.isBlank()) header = reader.readLine()
        if (header == null) {
            finished = true
            return null
        }
        val sequence = reader.readLine()
        val plus = reader.readLine()
        val quality = reader.readLine()
        if (!header.startsWith("@") || sequence == null || plus == null || !plus.startsWith("+") ||
            quality == null || quality.length != sequence.length)
            throw ApplicationException("Wrong FASTQ format in ${file.path} at read $nextId")
        val read = try {
            NSequenceWithQuality(NucleotideSequence(sequence), SequenceQuality(quality))
        } catch (e: IllegalArgumentException) {
            throw ApplicationException("Wrong FASTQ format in ${file.path} at read $nextId: ${e.message}")
        }
        return AlignedHit(nextId++, read, header.substring(1))
    }

    override fun getProgress(): Double =
        if (finished || size == 0L) 1.0 else minOf(1.0, counter.count.toDouble() / size)

    override fun isFinished(): Boolean = finished

    override fun close() {
        finished = true
        reader.close()
    }
}
