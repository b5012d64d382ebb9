package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.io.File
import java.util.PriorityQueue

/** External merge sort. */
object ExternalSorter {
    /**
     * Reads all of [port] (which stays open) in runs of [blockSize] records, sorts each run in memory and, if there is
     * more than one, writes the runs to files next to [file] (named after it) and merges them. The
     * returned port deletes the files when read to the end or closed.
     */
    @JvmStatic
    fun <T : Any> sort(
        port: OutputPort<T>,
        comparator: Comparator<in T>,
        blockSize: Int,
        type: Class<T>,
        state: SerializationState,
        file: File
    ): OutputPort<T> {
        val writers = RecordWriterFactory<T>(1, state, 10_000, BlockCompressors.defaultCompressor())
        val readers = RecordReaderFactory(type, 1024, state)
        val runs = ArrayList<File>()
        var block = ArrayList<T>()
        while (true) {
            val record = port.take()
            if (record != null) block += record
            if (record == null || block.size >= maxOf(1, blockSize)) {
                block.sortWith(comparator)
                if (record == null && runs.isEmpty())
                    return CountingPorts.fromCollection(block)
                if (block.isNotEmpty()) {
                    val run = File(file.path + "." + runs.size)
                    runs += run
                    val writer = writers.createWriter(run.toPath())
                    block.forEach { writer.put(it) }
                    writer.put(null)
                    block = ArrayList()
                }
                if (record == null) break
            }
        }
        val sources = runs.map { readers.createReader(it.toPath()) }
        val heap = PriorityQueue<Pair<T, Int>> { a, b -> comparator.compare(a.first, b.first) }
        sources.forEachIndexed { i, source -> source.take()?.let { heap += it to i } }
        return object : OutputPort<T> {
            private var closed = false

            @Synchronized
            override fun take(): T? {
                if (closed) return null
                val (record, i) = heap.poll() ?: run {
                    close()
                    return null
                }
                sources[i].take()?.let { heap += it to i }
                return record
            }

            @Synchronized
            override fun close() {
                if (closed) return
                closed = true
                sources.forEach { it.close() }
                runs.forEach { it.delete() }
            }
        }
    }
}
