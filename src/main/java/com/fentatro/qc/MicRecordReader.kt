/*
 * Opens a *.mic container and exposes its records both as a pull reader and as a factory of
 * independent ports. The constructor reads the header and index from the start and checks both
 * magic markers. It then reads a fixed trailer holding the footer offset and record count, and
 * loads the footer from that offset. take() lazily opens one port and counts records for progress,
 * while createPort() builds a fresh port on each call that close() does not track.
 */
package com.fentatro.qc

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import com.fentatro.app.ApplicationException
import com.fentatro.mitool.container.MicFooter
import com.fentatro.mitool.container.MicHeader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong

class MicRecordReader @JvmOverloads constructor(path: Path, private val concurrency: Int = 3) :
    OutputPortFactory<MicRecord>, FastqReader {
    private val source: MicFile
    val header: MicHeader
    val footer: MicFooter
    private val recordCount: Long
    val index: RecordIndex
    private val readCount = AtomicLong()
    @Volatile
    private var finished = false
    private val dataStart: Long

    private var port: OutputPort<MicRecord>? = null

    init {
        // A file shorter than the trailer cannot hold the end magic and the two trailing longs
        // read below.
        if (Files.size(path) < MicFileFormat.trailerSize())
            throw ApplicationException("Malformed *.mic file.")

        source = MicFile(path, concurrency)
        source.openInput().use { dz ->
            MicFileFormat.checkBeginMagic(dz)
            header = dz.readObject(MicHeader::class.java)
                ?: error("Error on read ${MicHeader::class}, expected not null, but was null")
            index = dz.readIndex()
        }
        dataStart = source.dataStart()
        MicFileFormat.checkEndMagic(source)
        val footerIndexOffset: Long
        // The trailer ends with the end magic, preceded by two 8-byte longs: the footer offset,
        // then the record count.
        source.openInputAt(-16L - MicFileFormat.endMagicBytes().size).use { dz ->
            footerIndexOffset = dz.readLong()
            recordCount = dz.readLong()
        }
        source.openInputAt(footerIndexOffset).use { dz ->
            footer = dz.readObject(MicFooter::class.java)
                ?: error("Error on read ${MicFooter::class}, expected not null, but was null")
        }
    }

    /**
     * Ratio of records returned by take() to the count stored in the trailer; ports from
     * createPort() do not advance it.
     */
    override val progress: Double get() = readCount.get().toDouble() / recordCount
    override val isFinished: Boolean
        get() = finished

    fun findTag(tag: String): SearchResult = header.resolveTag(tag)

    fun openPort(): SizedOutputPort<MicRecord> =
        source.read(MicRecord::class.java, dataStart, concurrency)
            .let { RecordPorts.create(it, recordCount) }

    override fun createPort(): OutputPort<MicRecord> = openPort()

    override fun close() {
        port?.close()
        source.close()
        finished = true
    }

    override fun take(): MicRecord? {
        if (port == null)
            port = openPort()
        val take = port!!.take()
        if (take != null) readCount.incrementAndGet()
        else finished = true
        return take
    }
}
