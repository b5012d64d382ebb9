package com.fentatro.search

import com.fentatro.app.ApplicationException
import java.io.File

/**
 * Takes one read from each of two inputs at a time and joins them under the id of the first.
 * Both inputs must hold the same number of reads.
 */
class PairedFastqReader internal constructor(
    private val first: ReportingOutputPort<out ReadSequences>,
    private val second: ReportingOutputPort<out ReadSequences>
) : ReportingOutputPort<PairedReads> {
    /** R1 and R2 FASTQ files. */
    constructor(file1: File, file2: File) : this(SingleFastqReader(file1), SingleFastqReader(file2))

    @Synchronized
    override fun take(): PairedReads? {
        val r1 = first.take()
        val r2 = second.take()
        if (r1 == null && r2 == null) return null
        if (r1 == null || r2 == null)
            throw ApplicationException("Paired inputs hold different numbers of reads")
        return PairedReads(r1.id, r1.reads + r2.reads)
    }

    override fun getProgress(): Double = first.progress

    override fun isFinished(): Boolean = first.isFinished && second.isFinished

    override fun close() {
        try {
            first.close()
        } finally {
            second.close()
        }
    }
}
