package com.fentatro.search

import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/**
 * Writes records of a container in blocks: each block is an int record count, the int length of
 * its body, then the body, the records written one after another by [MicDataOutput.writeObject]
 * with [knownObjects] registered; a count of 0 ends the records. Blocks are serialized in parallel
 * (at most as many at once as [pool] allows) and handed to [out] in the order they were filled.
 */
class BufferedRecordSink<T : Any>(
    private val knownObjects: List<Any>,
    private val pool: ConcurrencyLimit,
    private val blockSize: Int,
    private val out: (ByteArray) -> Unit
) {
    /** One run of records; [close] writes what is left and the end of the records. */
    inner class RecordSinkSession : AutoCloseable {
        private var block = ArrayList<T>(blockSize)
        private val pending = ArrayDeque<CompletableFuture<ByteArray>>()
        private var closed = false

        fun write(record: T) {
            check(!closed) { "Session is closed" }
            block += record
            if (block.size >= blockSize)
                flushBlock()
        }

        private fun flushBlock() {
            val records = block
            block = ArrayList(blockSize)
            pool.semaphore.acquire()
            pending += CompletableFuture.supplyAsync {
                try {
                    encode(records)
                } finally {
                    pool.semaphore.release()
                }
            }
            while (pending.size > pool.permits)
                out(await(pending.removeFirst()))
        }

        override fun close() {
            if (closed)
                return
            closed = true
            if (block.isNotEmpty())
                flushBlock()
            while (pending.isNotEmpty())
                out(await(pending.removeFirst()))
            out(ByteArray(4))
        }
    }

    private fun encode(records: List<T>): ByteArray {
        val body = GrowableDataOutput()
        val output = MicDataOutput(body, knownObjects)
        for (record in records)
            output.writeObject(record)
        val length = body.byteBuffer.position()
        return ByteBuffer.allocate(8 + length)
            .putInt(records.size)
            .putInt(length)
            .put(body.buffer, 0, length)
            .array()
    }

    private fun await(block: CompletableFuture<ByteArray>): ByteArray =
        try {
            block.join()
        } catch (e: CompletionException) {
            throw e.cause ?: e
        }
}
