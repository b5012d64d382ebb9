/*
 * Tallies trimming events for the first two sequences of each read and exposes them as a
 * ReadTrimmerReport. The trimmer calls onSequence once per sequence, totals go into atomic
 * counters, and toReport or buildReport read them back.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.quality.ReadTrimmerListener
import com.fentatro.mitool.report.ReadTrimmerReport
import com.fentatro.util.Report
import com.fentatro.util.ReportBuilder
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray

internal class ReadTrimmerStats : ReadTrimmerListener, ReportBuilder {
    private val readCount = AtomicLong()
    /**
     * Slot readIndex*2 holds left-end counts and readIndex*2+1 right-end counts, so slots 0 and 1
     * are R1 and 2 and 3 are R2; trimmedBases uses the same layout.
     */
    private val trimEvents = AtomicLongArray(4)
    private val trimmedBases = AtomicLongArray(4)

    private fun tLeftTrimCount0() = trimEvents[0]

    private fun tRightTrimCount0() = trimEvents[1]

    private fun tLeftTrimCount1() = trimEvents[2]

    private fun tRightTrimCount1() = trimEvents[3]

    private fun tLeftTrimmedBases0() = trimmedBases[0]

    private fun tRightTrimmedBases0() = trimmedBases[1]

    private fun tLeftTrimmedBases1() = trimmedBases[2]

    private fun tRightTrimmedBases1() = trimmedBases[3]

    override fun onSequence(
        readIndex: Int,
        originalLength: Int,
        range: Range?,
        trimmed: Boolean,
        weight: Double
    ) {
        // Reads are counted only on readIndex 0, once per read rather than once per sequence.
        if (readIndex == 0) {
            readCount.incrementAndGet()
        }
        // Only the first two sequences (R1, R2) have slots; later ones are trimmed but not counted.
        if (readIndex > 1) return

        // A dropped sequence counts as trimmed at both ends, its length split between them: length
        // 101 gives 50 left and 51 right bases.
        if (range == null) {
            // Dropped
            trimEvents.incrementAndGet(readIndex shl 1)
            trimEvents.incrementAndGet((readIndex shl 1) + 1)
            trimmedBases.addAndGet(readIndex shl 1, (originalLength / 2).toLong())
            trimmedBases.addAndGet(
                (readIndex shl 1) + 1,
                (originalLength - originalLength / 2).toLong()
            )
        } else {
            if (range.lower > 0) {
                trimEvents.incrementAndGet(readIndex shl 1)
                trimmedBases.addAndGet(readIndex shl 1, range.lower.toLong())
            }

            // With length 100 and range 5..90, this adds 10 right bases, while the check above
            // added 5 left bases.
            if (range.upper < originalLength) {
                trimEvents.incrementAndGet((readIndex shl 1) + 1)
                trimmedBases.addAndGet(
                    (readIndex shl 1) + 1,
                    (originalLength - range.upper).toLong()
                )
            }
        }
    }

    fun toReport(): ReadTrimmerReport =
        ReadTrimmerReport(
            readCount.get(),
            tLeftTrimCount0(), tRightTrimCount0(),
            tLeftTrimCount1(), tRightTrimCount1(),
            tLeftTrimmedBases0(), tRightTrimmedBases0(),
            tLeftTrimmedBases1(), tRightTrimmedBases1()
        )

    override fun buildReport(): Report {
        return toReport()
    }
}
