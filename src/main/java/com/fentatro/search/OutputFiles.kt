package com.fentatro.search

import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolReport
import com.fentatro.mitool.container.MicFooter
import com.fentatro.mitool.container.MicHeader
import com.fentatro.mitool.tag.TagInfo
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap

object OutputFiles {
    @JvmStatic
    fun joinWithUnderscores(values: List<String>): String = values.joinToString("_")

    @JvmStatic
    fun buildOutputName(outputName: String, values: List<String>): String {
        // outputName must contain a dot; with none, substring(0, -1) throws.
        val outputNameWe = outputName.substring(0, outputName.lastIndexOf('.'))
        // Splits before the second-to-last dot: "out.fastq.gz" with ["A","B"] gives
        // "out.A_B.fastq.gz"; "out.fastq" gives "A_B.out.fastq".
        val lastToken = outputNameWe.lastIndexOf('.').let { dotIndex ->
            if (dotIndex == -1) "" to outputName
            else outputName.substring(0, dotIndex) to outputName.substring(dotIndex + 1)
        }
        // Blank parts are dropped, so an empty values list returns the split name without an extra
        // dot.
        return listOf(lastToken.first, joinWithUnderscores(values), lastToken.second)
            .filter { it.isNotBlank() }
            .joinToString(".")
    }

    /**
     * Holds one resource per key list; computeIfAbsent creates each value at most once.
     */
    abstract class ResourceCache<T : AutoCloseable> : AutoCloseable {
        private val cache = ConcurrentHashMap<List<String>, T>()

        val keys: Set<List<String>> get() = cache.keys
        abstract fun load(key: List<String>): T
        private var closeCallback: ((T) -> Unit)? = null

        /**
         * The callback can be set only once and is applied to values already cached as well as to
         * those loaded later.
         */
        fun setCloseCallback(callback: ((T) -> Unit)) {
            if (closeCallback != null) throw IllegalStateException()
            cache.forEach { _, v -> callback(v) }
            closeCallback = callback
        }

        fun getOrCreate(key: List<String>): T = cache.computeIfAbsent(key) {
            load(it).also { m -> closeCallback?.invoke(m) }
        }

        fun forEachValue(function: (T) -> Unit) = cache.values.forEach(function)

        override fun close() {
            // closes every value; the first failure is rethrown with the later ones suppressed
            var exception: Exception? = null
            for (value in cache.values) {
                try {
                    value.close()
                } catch (e: Exception) {
                    if (exception == null)
                        exception = e
                    else
                        exception.addSuppressed(e)
                }
            }
            if (exception != null)
                throw RuntimeException(exception)
        }
    }

    class SampleListWriter(
        outputFileList: Path,
        sampleTags: List<TagInfo>,
    ) : AutoCloseable {
        val lock: Any = Any()
        val writer = BufferedWriter(
            OutputStreamWriter(
                Files.newOutputStream(outputFileList, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
                Charset.defaultCharset()
            ),
            8192
        )

        init {
            // Each tag name gets its own header column, matching the rows.
            val headerFields = listOf("sampleName", "seedFileName") + sampleTags.map { it.name }
            writer.appendLine(headerFields.joinToString("\t"))
        }

        override fun close() {
            writer.close()
        }
    }

    /**
     * The list of output file names (--save-output-file-names): a [SampleListWriter] with the
     * sample tags as its header.
     */
    @JvmStatic
    @Suppress("FunctionName")
    fun FileNameList(outputFileList: Path, sampleTags: List<TagInfo>): SampleListWriter =
        SampleListWriter(outputFileList, sampleTags)

    /**
     * The .mic outputs of a command that splits its records by sample: one file per sample key,
     * named by [buildOutputName] from [destination] (the empty key writes [destination] itself),
     * each listed in [fileNameList] if given. [onOpen] runs on every writer once its header is
     * written.
     */
    @JvmStatic
    fun open(
        destination: Path,
        fileNameList: SampleListWriter?,
        onOpen: (MicRecordWriter) -> Unit
    ): MicOutputs = MicOutputs(destination, fileNameList, onOpen)

    /**
     * Writers of [open]. The header must be set before the first record writer is asked for; the
     * report goes into the footer of every file on [close]. If no record was written at all, the
     * destination is still created, with no records.
     */
    class MicOutputs internal constructor(
        destination: Path,
        fileNameList: SampleListWriter?,
        private val onOpen: (MicRecordWriter) -> Unit
    ) : AutoCloseable {
        private val writers = createCache(destination, fileNameList) { MicRecordWriter(it) }
        private var footer = MicFooter()

        /** Header of every file, written as each file opens. */
        fun setHeader(header: () -> MicHeader) {
            val h = header()
            writers.setCloseCallback { w ->
                w.writeHeader(h)
                onOpen(w)
            }
        }

        /** The writer of the file for this sample key, opened on first use. */
        fun getRecordWriter(sampleKey: List<String>): MicRecordWriter = writers.getOrCreate(sampleKey)

        /** Report of the command, stored under its command name in the footer of every file. */
        fun report(report: () -> MiToolReport) {
            val r = report()
            @Suppress("UNCHECKED_CAST")
            val descriptor = MiToolCommandDescriptor.fromString(r.command()) as MiToolCommandDescriptor<*, MiToolReport>
            footer = footer.addReport(descriptor, r)
        }

        override fun close() {
            try {
                if (writers.keys.isEmpty())
                    writers.getOrCreate(emptyList())
                writers.forEachValue { it.setFooter(footer) }
            } finally {
                writers.close()
            }
        }
    }

    @JvmStatic
    fun <T : AutoCloseable> createCache(
        outputFile: Path,
        sampleListWriter: SampleListWriter?,
        resourceProvider: (Path) -> T
    ): ResourceCache<T> {
        return object : ResourceCache<T>() {
            /**
             * Runs once per new key, so each key adds exactly one line to the sample list.
             */
            override fun load(key: List<String>): T {

                val fileName = outputFile.fileName.toString()
                val outputFileName = buildOutputName(fileName, key)
                val sampleFields = listOf(outputFileName, fileName) + key

                // output file list is written under the list writer's lock
                if (sampleListWriter != null) synchronized(sampleListWriter.lock) {
                    sampleListWriter.writer.appendLine(sampleFields.joinToString("\t"))
                }

                // The resource is opened in the same directory as outputFile.
                return resourceProvider(outputFile.resolveSibling(outputFileName))
            }

            /**
             * The list writer is closed first; finally still closes the cached resources if that
             * throws.
             */
            override fun close() {
                try {
                    sampleListWriter?.close()
                } finally {
                    super.close()
                }
            }
        }
    }
}
