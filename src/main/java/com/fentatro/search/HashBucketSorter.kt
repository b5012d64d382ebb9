package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.function.ToIntFunction

/**
 * On-disk hash sort: the result is ordered by the unsigned [hash] of the records and, among equal
 * hashes, by [comparator], so records equal by the comparator come together (if equal records have
 * equal hashes). Input that fits [memoryBudget] is sorted in memory; otherwise records are spread
 * over 2^[bitsPerStep] files by the highest hash bits, and each file too large for memory is spread
 * again by the next bits.
 *
 * @param tmp where the bucket files go (in a sub-directory of their own, deleted when done)
 * @param chunkSize records read ahead from a bucket file at a time
 * @param cacheSize number of 64 KiB write buffers of each bucket file
 * @param objectSizeInitialGuess bytes per record assumed while nothing is measured
 */
class HashBucketSorter<T : Any>(
    private val type: Class<T>,
    private val hash: ToIntFunction<in T>,
    private val comparator: Comparator<in T>,
    private val bitsPerStep: Int,
    private val tmp: CloseAction,
    private val chunkSize: Int,
    private val cacheSize: Int,
    private val outputState: SerializationState,
    private val inputState: SerializationState,
    private val memoryBudget: Long,
    private val objectSizeInitialGuess: Long
) {
    init {
        require(bitsPerStep in 1..16) { "bitsPerStep must be in 1..16" }
    }

    /** Serialized bytes per record, measured by the last [sort]; -1 before. */
    val averageObjectSize = AtomicLong(-1)

    /** The order of the output: unsigned hash, then [comparator]. */
    val sortingComparator: Comparator<T> = Comparator { a, b ->
        val c = Integer.compareUnsigned(hash.applyAsInt(a), hash.applyAsInt(b))
        if (c != 0) c else comparator.compare(a, b)
    }

    /** Reads all of [port] (which stays open), then gives the records in sorted order. */
    fun sort(port: OutputPort<T>): LimitedCountingPort<T> {
        val estimate = if (averageObjectSize.get() > 0) averageObjectSize.get() else objectSizeInitialGuess
        val inMemory = ArrayList<T>()
        var ended = false
        while (true) {
            if ((inMemory.size + 1L) * estimate > memoryBudget) break
            val record = port.take()
            if (record == null) {
                ended = true
                break
            }
            inMemory += record
        }
        if (ended) {
            averageObjectSize.set(measure(inMemory))
            inMemory.sortWith(sortingComparator)
            return CountingPorts.fromCollection(inMemory)
        }
        val dir = tmp.child("hash-sort-" + ids.incrementAndGet())
        val buckets = spread(dir, 0, "b", (inMemory.asSequence() + generateSequence { port.take() }).iterator())
        inMemory.clear()
        val total = buckets.sumOf { it.count }
        averageObjectSize.set(if (total == 0L) 0L else maxOf(1L, buckets.sumOf { it.bytes } / total))
        return CountingPorts.limit(BucketsPort(dir, buckets), total)
    }

    private class Bucket(val path: Path, val level: Int, val count: Long, val bytes: Long)

    /** Serialized size per record of up to 1000 records; the guess if there are none. */
    private fun measure(records: List<T>): Long {
        if (records.isEmpty()) return objectSizeInitialGuess
        val counter = ByteCounter(OutputStream.nullOutputStream())
        val output = outputState.output(DataOutputStream(counter))
        val sample = records.subList(0, minOf(records.size, 1000))
        for (record in sample) output.writeObject(record)
        return maxOf(1L, counter.count / sample.size)
    }

    /** Writes [records] to bucket files of the given [level]; empty buckets are left out. */
    private fun spread(dir: CloseAction, level: Int, prefix: String, records: Iterator<T>): List<Bucket> {
        val shift = maxOf(0, 32 - (level + 1) * bitsPerStep)
        val width = minOf(bitsPerStep, 32 - level * bitsPerStep)
        val mask = (1 shl width) - 1
        val paths = Array(1 shl width) { dir.resolve("$prefix.$it") }
        val counters = arrayOfNulls<ByteCounter>(paths.size)
        val outputs = arrayOfNulls<MicDataOutput>(paths.size)
        val counts = LongArray(paths.size)
        try {
            for (record in records) {
                val i = (hash.applyAsInt(record) ushr shift) and mask
                val output = outputs[i] ?: run {
                    val raw = BufferedOutputStream(FileOutputStream(paths[i].toFile()), (1 shl 16) * maxOf(1, cacheSize))
                    val compressor = BlockCompressors.defaultCompressor()
                    raw.write(compressor.id)
                    val counter = ByteCounter(compressor.wrap(raw))
                    counters[i] = counter
                    outputState.output(DataOutputStream(counter)).also { outputs[i] = it }
                }
                output.writeObject(record)
                counts[i]++
            }
            outputs.forEach { it?.writeObject(null) }
        } finally {
            outputs.forEach { it?.close() }
        }
        return paths.indices.filter { counts[it] > 0 }
            .map { Bucket(paths[it], level, counts[it], counters[it]!!.count) }
    }

    private fun read(bucket: Bucket): Iterator<T> {
        val raw = BufferedInputStream(FileInputStream(bucket.path.toFile()), 1 shl 16)
        val compressor = BlockCompressors.byId(raw.read())
        val input = inputState.input(DataInputStream(compressor.unwrap(raw)))
        var left = bucket.count
        return generateSequence {
            if (left == 0L) {
                input.close()
                null
            } else {
                left--
                input.readObject(type) ?: throw IllegalStateException("Truncated file ${bucket.path}")
            }
        }.iterator()
    }

    /** Gives the buckets in hash order, sorting each in memory or spreading it further. */
    private inner class BucketsPort(private val dir: CloseAction, buckets: List<Bucket>) : OutputPort<T> {
        private val pending = ArrayDeque(buckets)
        private var current: Iterator<T> = emptyList<T>().iterator()
        private val closed = AtomicBoolean(false)

        @Synchronized
        override fun take(): T? {
            while (!current.hasNext()) {
                if (closed.get()) return null
                val bucket = pending.removeFirstOrNull()
                if (bucket == null) {
                    close()
                    return null
                }
                val lastLevel = (bucket.level + 1) * bitsPerStep >= 32
                if (bucket.bytes <= memoryBudget || lastLevel) {
                    val records = ArrayList<T>()
                    read(bucket).forEach { records += it }
                    bucket.path.toFile().delete()
                    records.sortWith(sortingComparator)
                    current = records.iterator()
                } else {
                    val sub = spread(dir, bucket.level + 1, bucket.path.fileName.toString(), read(bucket))
                    bucket.path.toFile().delete()
                    sub.asReversed().forEach { pending.addFirst(it) }
                }
            }
            return current.next()
        }

        override fun close() {
            if (closed.compareAndSet(false, true))
                dir.cleanup()
        }
    }

    /** Counts the bytes written through it. */
    private class ByteCounter(output: OutputStream) : FilterOutputStream(output) {
        var count = 0L

        override fun write(b: Int) {
            out.write(b)
            count++
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            count += len
        }
    }

    private companion object {
        val ids = AtomicInteger()
    }
}
