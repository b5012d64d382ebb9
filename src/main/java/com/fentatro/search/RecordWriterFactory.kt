package com.fentatro.search

import cc.redberry.pipe.InputPort
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.FileOutputStream
import java.nio.file.Path

/**
 * Writes records of one type to temporary files, read back by [RecordReaderFactory]: a byte naming
 * the [compressor], then the records as objects of [state], then a null.
 *
 * @param concurrency the number of 64 KiB write buffers
 * @param flushEvery records between flushes of the (compressed) stream
 */
class RecordWriterFactory<T : Any>(
    private val concurrency: Int,
    private val state: SerializationState,
    private val flushEvery: Int,
    private val compressor: BlockCompressor
) {
    /** A port writing each record put to [path]; putting null ends and closes the file. */
    fun createWriter(path: Path): InputPort<T> {
        val raw = BufferedOutputStream(FileOutputStream(path.toFile()), (1 shl 16) * maxOf(1, concurrency))
        raw.write(compressor.id)
        val data = DataOutputStream(compressor.wrap(raw))
        val output = state.output(data)
        return object : InputPort<T> {
            private var closed = false
            private var sinceFlush = 0

            @Synchronized
            override fun put(record: T?) {
                check(!closed) { "Writer for $path is closed" }
                output.writeObject(record)
                if (record == null) {
                    closed = true
                    output.close()
                    return
                }
                if (++sinceFlush >= flushEvery) {
                    sinceFlush = 0
                    data.flush()
                }
            }
        }
    }
}
