/*
 * Writes records into a container file in a fixed order: header first, then records, then footer
 * and trailer. The writeHeader method writes the begin magic and the header through the initial
 * writer, closes it, and opens a batch sink limited by the shared ConcurrencyLimiter. The
 * writeRecord method streams records into that sink and counts them. The close method ends the
 * stream, writes the footer, and then writes a trailer with the footer position, the record count
 * and the end magic.
 */
package com.fentatro.qc

import com.fentatro.mitool.container.MicFooter
import com.fentatro.mitool.container.MicHeader
import java.nio.file.Path

class RecordContainerWriter(path: Path,
                            private val pool: ConcurrencyLimiter) : AutoCloseable {
    private val store = ContainerStore(path)
    var writer: ContainerWriter? = store.openWriter()
    var batchSink: RecordSink<MicRecord>.Batch? = null
    private var recordCount = 0L
    private var footer = MicFooter()

    constructor(path: Path, concurrency: Int = 3) : this(path, ConcurrencyLimiter(concurrency))

    fun writeHeader(header: MicHeader) {
        if (writer == null)
            throw IllegalStateException()

        writer!!.use { writer ->
            writer.write(MicFileFormat.currentBeginMagic())
            writer.writeHeader(header)
        }
        writer = null

        openSink()
    }

    private fun openSink() {
        if (writer != null || batchSink != null)
            throw IllegalStateException()

        batchSink = store.openBatch(pool)
    }

    fun writeRecord(record: MicRecord) {
        ++recordCount
        if (batchSink == null)
            throw IllegalStateException()

        batchSink!!.write(record)
    }

    fun setFooter(footer: MicFooter) {
        this.footer = footer
    }

    override fun close() {
        if (writer == null && batchSink == null)
            return

        // Reached when close runs before writeHeader has finished; the writer and store are
        // released first, and then the exception signals that the header phase never completed.
        if (batchSink == null) {
            try {
                writer?.close()
            } finally {
                writer = null
                store.close()
            }
            throw IllegalStateException()
        }

        // null marks the end of the record stream
        batchSink!!.write(null)
        batchSink!!.close()
        batchSink = null

        // Captured before the footer is written, so the trailer records where the footer begins.
        val footerPos = store.position()
        store.openTrailer().use { trailer ->
            trailer.writeFooter(footer)
        }
        store.openTrailer().use { trailer ->
            trailer.writeLong(footerPos)
            trailer.writeLong(recordCount)
            trailer.write(MicFileFormat.endMagicBytes())
        }

        store.close()
    }
}
