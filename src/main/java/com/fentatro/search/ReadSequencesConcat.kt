package com.fentatro.search

/**
 * Reads the sources one after another as one input: ids run on across sources, so the first
 * read of the second source follows the last read of the first. Progress counts each source as
 * an equal share.
 */
open class ReadSequencesConcat(vararg sources: ReportingOutputPort<ReadSequences>) : ReportingOutputPort<ReadSequences> {
    private val sources = sources.toList()
    private var current = 0
    private var nextId = 0L

    @Volatile
    private var finished = sources.isEmpty()

    @Synchronized
    override fun take(): ReadSequences? {
        while (current < sources.size) {
            val read = sources[current].take()
            if (read != null) return read.withId(nextId++)
            ++current
        }
        finished = true
        return null
    }

    override fun getProgress(): Double =
        if (finished) 1.0
        else (current + sources.getOrNull(current)?.progress.let { if (it == null || it.isNaN()) 0.0 else it }) / sources.size

    override fun isFinished(): Boolean = finished

    override fun close() {
        finished = true
        var error: Throwable? = null
        for (source in sources)
            try {
                source.close()
            } catch (e: Throwable) {
                if (error == null) error = e else error.addSuppressed(e)
            }
        if (error != null) throw error
    }
}

/** FASTQ files read one after another as one input; see [ReadSequencesConcat]. */
class ReadSequencesFileList(files: List<ReadSequencesFile>) : ReadSequencesConcat(*files.toTypedArray())
