/*
 * Opens a *.mic file, checks its size and end magic, and reads the header, index, record count and
 * footer up front so records can be streamed later. A header in the old layout is rebuilt into a
 * MicHeader whose tags are sorted by type then name, and records from such files pass through
 * OldRecordConverter. Records come either from createPort, which opens a new port on every call,
 * or from take, which lazily creates one shared port under the instance lock. Only take advances
 * progress, and close shuts the shared port before the file accessor.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import cc.redberry.pipe.util.SimpleProcessorWrapper
import com.fentatro.app.ApplicationException
import com.fentatro.mitool.container.Mic
import com.fentatro.mitool.container.MicFooter
import com.fentatro.mitool.container.MicHeader
import com.fentatro.mitool.container.MicHeaderOldVersion
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.container.MicRecordOldVersion
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong

/** Random access multithreaded reader for *.mic files. */
class MicRecordReader(path: Path, private val concurrency: Int) : OutputPortFactory<MicRecord>, ReportingOutputPort<MicRecord> {
    /**
     * Uses a concurrency of 3.
     */
    constructor(path: Path) : this(path, 3)

    private val fileAccessor: MicFileAccessor

    val header: MicHeader
    /**
     * Non-null only for files in the old header layout; in that case records need conversion.
     */
    private val oldHeader: MicHeaderOldVersion?
    val footer: MicFooter

    /** Total records available in the file */
    val totalRecords: Long

    /** Index read right after the header */
    val indexTable: MicIndex

    /** Offset of start of data */
    private val dataStart: Long

    /**
     * Counts records delivered through take only; ports from createPort do not update it.
     */
    private val recordsTaken = AtomicLong()

    @Volatile
    private var isFinished = false
        private set
    override fun isFinished(): Boolean = isFinished

    /**
     * Shared port created lazily by take and closed by close; ports handed out by createPort are
     * not tracked here.
     */
    private var cachedPort: OutputPort<MicRecord>? = null

    init {
        // Rejects files too small to hold the fixed framing before any read is attempted.
        if (Files.size(path) < Mic.minSize) {
            throw ApplicationException("Malformed *.mic file.")
        }

        fileAccessor = MicFileAccessor(path, concurrency)
        // Any failure while reading the framing closes the accessor before rethrowing, so a
        // rejected file leaves no open handles.
        try {
            val oldHeaderInfo = fileAccessor.openInput().use {
                readHeader(it)
            }

            header = oldHeaderInfo.first
            oldHeader = oldHeaderInfo.second
            indexTable = oldHeaderInfo.third
            dataStart = fileAccessor.dataStartPosition()

            Mic.checkEndMagic(fileAccessor)

            // The last bytes are two longs, footer position then record count, followed by the end
            // magic, in the order MicRecordWriter.close writes them; the offset -(16 +
            // endMagic.size) addresses the first long.
            val trailerInfo = fileAccessor.openInputAt(-8L * 2 - Mic.endMagic.size).use {
                Pair(it.readLong(), it.readLong())
            }

            totalRecords = trailerInfo.second

            fileAccessor.openInputAt(trailerInfo.first).use {
                footer = it.readObject(MicFooter::class.java)
                    ?: error("Error on read ${MicFooter::class}, expected not null, but was null")
            }
        } catch (e: Throwable) {
            fileAccessor.close()
            throw e
        }
    }

    private fun readHeader(input: MicDataInput): Triple<MicHeader, MicHeaderOldVersion?, MicIndex> {
        // Old-layout files store a MicHeaderOldVersion, which is rebuilt here into a current
        // MicHeader.
        return if (Mic.oldBehaviorsOf(input).contains(Mic.OldBehavior.OLD_HEADER)) {
            val oldHeader = input.readObject(MicHeaderOldVersion::class.java)
                ?: error("Error on read ${MicHeaderOldVersion::class}, expected not null, but was null")

            // tags without a known type are treated as targets
            fun convertTagType(tagType: TagType?): TagType {
                if (tagType == null) {
                    return TagType.Targets
                }

                return tagType
            }

            // Sorting is by tag type first, then name, and each tag takes its position in that
            // order as index; two Targets tags "B" and "A" become A=0, B=1.
            val tags = oldHeader.getTagNames()
                .sortedWith(compareBy<String>{ convertTagType(TagType.findByName(it)) }.thenBy { it })
                .mapIndexed { index, tag ->
                    TagInfo(convertTagType(TagType.findByName(tag)),
                        TagValueType.SequenceAndQuality,
                        tag,
                        index)
                }

            Triple(
                MicHeader(
                    oldHeader.paramsSpec,
                    TagsInfo(0, tags, false),
                    oldHeader.stepParams
                ),

                oldHeader,

                input.readIndex()
            )
        } else {
            Triple(
                input.readObject(MicHeader::class.java)
                    ?: error("Error on read ${MicHeader::class}, expected not null, but was null"),
                null,
                input.readIndex()
            )
        }
    }

    /**
     * Fraction of totalRecords taken so far; with totalRecords 0 the Double division gives NaN.
     */
    override fun getProgress(): Double {
        return recordsTaken.get().toDouble() / totalRecords.toDouble()
    }

    /**
     * Each access opens a new port starting at dataStart, capped at totalRecords records.
     */
    val records: LimitedCountingPort<MicRecord>
        get() {
            val underlying: OutputPort<MicRecord>

            if (oldHeader == null) {
                underlying = fileAccessor.openPort(MicRecord::class.java,
                    dataStart,
                    concurrency)
            } else {
                // One aligner per header tag in the sorted tag order, so converted tuples line up
                // with the header's tag indices.
                val aligners = header.tagsInfo.map { oldHeader.findAligner(it.name) }

                val portProvider = fileAccessor.openPort(MicRecordOldVersion::class.java,
                    dataStart,
                    concurrency)

                underlying =
                    SimpleProcessorWrapper(
                        portProvider, OldRecordConverter(aligners)
                    )
            }

            return CountingPorts.limit(underlying, totalRecords)
        }

    /**
     * Closes the shared port before the accessor it reads from, then marks the reader finished.
     */
    override fun close() {
        cachedPort?.close()

        fileAccessor.close()

        isFinished = true
    }

    override fun createPort(): OutputPort<MicRecord> {
        return records
    }

    override fun take(): MicRecord? {
        // The lock makes concurrent first callers share one port instead of each opening its own.
        val port = synchronized(this) {
            if (cachedPort == null) {
                cachedPort = records
            }
            cachedPort!!
        }

        val result = port.take()

        // A null from the port means the stream is exhausted, so the reader is marked finished.
        if (result != null) {
            recordsTaken.incrementAndGet()
        } else {
            isFinished = true
        }

        return result
    }
}
