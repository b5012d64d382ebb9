package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.FileInputStream
import java.nio.file.Path

/**
 * Reads the record files of [RecordWriterFactory].
 *
 * @param chunkSize default number of records read ahead at a time
 */
class RecordReaderFactory<T : Any>(
    private val type: Class<T>,
    private val chunkSize: Int,
    private val state: SerializationState
) {
    /** Records of [path] in the order written; the port closes the file at the end or on close. */
    fun createReader(path: Path, chunkSize: Int = this.chunkSize): OutputPort<T> {
        val raw = BufferedInputStream(FileInputStream(path.toFile()), 1 shl 16)
        val compressor = BlockCompressors.byId(raw.read())
        val input = state.input(DataInputStream(compressor.unwrap(raw)))
        return object : OutputPort<T> {
            private val chunk = ArrayDeque<T>()
            private var ended = false
            private var closed = false

            @Synchronized
            override fun take(): T? {
                if (chunk.isEmpty() && !ended && !closed) {
                    while (chunk.size < maxOf(1, chunkSize)) {
                        val record = input.readObject(type)
                        if (record == null) {
                            ended = true
                            close()
                            break
                        }
                        chunk.addLast(record)
                    }
                }
                return chunk.removeFirstOrNull()
            }

            @Synchronized
            override fun close() {
                if (!closed) {
                    closed = true
                    input.close()
                    raw.close()
                }
            }
        }
    }
}
