/*
 * Writes a *.mic file in three phases: header, records, then trailer. writeHeader must come first;
 * it writes the begin magic and header, releases that output and opens the record sink, after
 * which writeRecord counts each record and forwards it. close flushes the sink, writes the footer,
 * then the footer position, record count and end magic that MicRecordReader reads back from the
 * end of the file.
 */
package com.fentatro.search

import com.fentatro.mitool.container.Mic
import com.fentatro.mitool.container.MicFooter
import com.fentatro.mitool.container.MicHeader
import com.fentatro.mitool.container.MicRecord
import java.nio.file.Path

class MicRecordWriter(path: Path, private val pool: ConcurrencyLimit) : AutoCloseable {
    private val fileStore = MicFileWriter(path)

    var output: MicDataOutput? = fileStore.openHeader()
    var recordWriter: BufferedRecordSink<MicRecord>.RecordSinkSession? = null
    private var recordCount: Long = 0
    private var footer: MicFooter = MicFooter()

    constructor(path: Path) : this(path, 3)

    constructor(path: Path, concurrency: Int) : this(path, ConcurrencyLimit(concurrency))

    fun writeHeader(header: MicHeader) {
        (output ?: throw IllegalStateException()).use {
            it.write(Mic.beginMagic)
            it.writeObject(header)
        }
        output = null
        openRecordWriter()
    }

    private fun openRecordWriter() {
        // Keeps the phase order: the header output must already be released and no sink may be
        // open.
        if (output != null || recordWriter != null) {
            throw IllegalStateException()
        }

        recordWriter = fileStore.openRecordWriter(pool)
    }

    fun writeRecord(record: MicRecord) {
        ++recordCount
        (recordWriter ?: throw IllegalStateException())
            .write(record)
    }

    fun setFooter(footer: MicFooter) {
        this.footer = footer
    }

    override fun close() {
        if (output != null || recordWriter != null) {
            // Closing before writeHeader releases the file and throws, leaving no trailer behind.
            if (recordWriter == null) {
                output = null
                fileStore.close()
                throw IllegalStateException()
            }
            (recordWriter ?: throw IllegalStateException()).close()

            recordWriter = null

            // Taken before the footer is written, so it points at the footer's first byte.
            val footerPosition = fileStore.position()

            fileStore.openTrailer().use {
                it.writeObject(footer)
            }

            fileStore.openTrailer().use {
                it.writeLong(footerPosition)
                it.writeLong(recordCount)
                it.write(Mic.endMagic)
            }

            fileStore.close()
        }
    }
}
