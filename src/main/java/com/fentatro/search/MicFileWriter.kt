package com.fentatro.search

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Writes a container file front to back. Every output is appended at the end of the file when it
 * is closed, so outputs must be closed in the order they are to appear. Objects the header output
 * registered as known stay known in all later outputs and record blocks (the reader,
 * [MicFileAccessor], does the same).
 */
class MicFileWriter(path: Path) : AutoCloseable {
    private val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
        StandardOpenOption.TRUNCATE_EXISTING)
    private var position = 0L
    private var headerObjects: List<Any> = emptyList()

    /** Output of the file start (magic and header). */
    fun openHeader(): MicDataOutput = open(true)

    /** Same as [openHeader]. */
    fun createOutput(): MicDataOutput = openHeader()

    /** Output of what follows the records (footer, trailer). */
    fun openTrailer(): MicDataOutput = open(false)

    /** Same as [openTrailer]. */
    fun openOutput(): MicDataOutput = openTrailer()

    /** Writer of the record blocks, appended as they fill (see [BufferedRecordSink]). */
    fun <T : Any> openRecordWriter(pool: ConcurrencyLimit): BufferedRecordSink<T>.RecordSinkSession =
        BufferedRecordSink<T>(headerObjects, pool, RECORDS_PER_BLOCK) { append(it, it.size) }.RecordSinkSession()

    /** Number of bytes written so far: the position of the next output. */
    fun position(): Long = position

    private fun open(header: Boolean): MicDataOutput {
        val buffer = GrowableDataOutput()
        lateinit var output: MicDataOutput
        val data = object : java.io.DataOutput by buffer, java.io.Closeable {
            override fun close() {
                append(buffer.buffer, buffer.byteBuffer.position())
                if (header)
                    headerObjects = output.knownObjects.toList()
            }
        }
        output = MicDataOutput(data, headerObjects)
        return output
    }

    @Synchronized
    private fun append(bytes: ByteArray, length: Int) {
        val buffer = ByteBuffer.wrap(bytes, 0, length)
        while (buffer.hasRemaining())
            position += channel.write(buffer, position)
    }

    override fun close() {
        channel.close()
    }

    private companion object {
        const val RECORDS_PER_BLOCK = 1024
    }
}
