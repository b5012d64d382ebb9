package com.fentatro.search

import java.io.File
import java.io.OutputStream
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.GZIPOutputStream

/**
 * Writes reads as FASTQ (header, bases, "+", Phred+33 qualities), gzipped when the file name ends
 * with ".gz".
 */
class FastqWriter internal constructor(path: Path, append: Boolean) : SequenceWriter<AlignedHit> {
    constructor(file: File) : this(file.toPath(), false)

    constructor(path: Path) : this(path, false)

    private val writer: Writer = openOutput(path, append).bufferedWriter(Charsets.US_ASCII)

    @Synchronized
    override fun write(record: AlignedHit) {
        writer.append('@').append(record.header).append('\n')
            .append(record.read.sequence.toString()).append('\n')
            .append("+\n")
            .append(record.read.quality.toString()).append('\n')
    }

    override fun close() = writer.close()
}

/** Opens [path] for writing, through gzip when its name ends with ".gz". */
internal fun openOutput(path: Path, append: Boolean): OutputStream {
    val raw = if (append)
        Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    else
        Files.newOutputStream(path)
    return if (path.fileName.toString().endsWith(".gz")) GZIPOutputStream(raw, 1 shl 16) else raw
}
