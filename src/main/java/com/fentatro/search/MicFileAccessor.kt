package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/**
 * Reads a container file written by [MicFileWriter]. Inputs read through positional reads, so any
 * number may be open at once. The input of the file start is the header: where it stops reading is
 * where the data begins ([dataStartPosition]), and the objects it registered as known stay known
 * in every later input and record block.
 *
 * @param concurrency how many record blocks of this file are decoded at once
 */
class MicFileAccessor(path: Path, concurrency: Int) : AutoCloseable {
    private val channel = FileChannel.open(path, StandardOpenOption.READ)
    private val decoding = ConcurrencyLimit(concurrency)

    @Volatile
    private var headerEnd = 0L

    @Volatile
    private var headerObjects: List<Any> = emptyList()

    /** Input of the file start; closing it marks the start of the data. */
    fun openInput(): MicDataInput = open(0L, emptyList(), true)

    /** Input at position; a negative position counts from the end of the file. */
    fun openInputAt(position: Long): MicDataInput =
        open(if (position < 0) channel.size() + position else position, headerObjects, false)

    /** Position where the last [openInput] stopped reading. */
    fun dataStartPosition(): Long = headerEnd

    /** Same as [dataStartPosition]. */
    fun position(): Long = headerEnd

    /**
     * Records of type from the blocks (see [BufferedRecordSink]) that begin at position from, up
     * to the block that ends them; up to concurrency blocks are decoded ahead of the consumer.
     */
    fun <T : Any> openPort(type: Class<T>, from: Long, concurrency: Int): OutputPort<T> =
        BlockPort(type, from, maxOf(1, concurrency), headerObjects)

    override fun close() {
        channel.close()
    }

    private fun open(start: Long, known: List<Any>, header: Boolean): MicDataInput {
        val counter = CountingStream(BufferedInputStream(ChannelStream(start), BUFFER_SIZE))
        lateinit var input: MicDataInput
        val data = object : DataInputStream(counter) {
            override fun close() {
                if (header) {
                    headerEnd = start + counter.count
                    headerObjects = input.knownObjects.toList()
                }
                super.close()
            }
        }
        input = MicDataInput(data, known)
        return input
    }

    /** Bytes of the file from a position on. */
    private inner class ChannelStream(private var position: Long) : InputStream() {
        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) <= 0) -1 else b[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0)
                return 0
            val n = channel.read(ByteBuffer.wrap(b, off, len), position)
            if (n > 0)
                position += n
            return n
        }
    }

    /** Counts the bytes taken from the stream below. */
    private class CountingStream(input: InputStream) : FilterInputStream(input) {
        var count = 0L
            private set

        override fun read(): Int = super.read().also { if (it >= 0) count++ }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) count += it }

        override fun skip(n: Long): Long = super.skip(n).also { count += it }
    }

    private inner class BlockPort<T : Any>(
        private val type: Class<T>,
        from: Long,
        private val readAhead: Int,
        private val known: List<Any>
    ) : OutputPort<T> {
        private val input = DataInputStream(BufferedInputStream(ChannelStream(from), BUFFER_SIZE))
        private val pending = ArrayDeque<CompletableFuture<List<T>>>()
        private var current: Iterator<T> = emptyList<T>().iterator()
        private var endReached = false
        private var closed = false

        @Synchronized
        override fun take(): T? {
            while (true) {
                if (current.hasNext())
                    return current.next()
                fill()
                val next = pending.removeFirstOrNull() ?: return null
                current = try {
                    next.join().iterator()
                } catch (e: CompletionException) {
                    throw e.cause ?: e
                }
            }
        }

        private fun fill() {
            while (!endReached && !closed && pending.size < readAhead) {
                val count = input.readInt()
                if (count == 0) {
                    endReached = true
                    return
                }
                val body = ByteArray(input.readInt())
                input.readFully(body)
                decoding.semaphore.acquire()
                pending += CompletableFuture.supplyAsync {
                    try {
                        val blockInput = MicDataInput(ByteBufferDataInput(ByteBuffer.wrap(body)), known)
                        List(count) {
                            blockInput.readObject(type)
                                ?: throw IllegalStateException("Error on read $type, expected not null, but was null")
                        }
                    } finally {
                        decoding.semaphore.release()
                    }
                }
            }
        }

        @Synchronized
        override fun close() {
            closed = true
            pending.clear()
            current = emptyList<T>().iterator()
            input.close()
        }
    }

    private companion object {
        const val BUFFER_SIZE = 1 shl 16
    }
}
