/*
 * Builds two histograms of how far alignments reach around a reference point on the best hit's
 * gene: bases before the point and bases after it, both capped at 39. The counters are atomic, so
 * consume may run on several threads. finish turns each histogram into at-least-N counts, and
 * report prints them as percentages of every consumed alignment.
 */
package com.fentatro.search

import com.fentatro.valrevo.basictypes.VDJCAlignments
import io.lorvivel.core.ReferencePoint
import java.io.PrintStream
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.math.max
import kotlin.math.min

class PointCoverage(private val referencePoint: ReferencePoint) : AlignmentConsumer {
    private val totalReads: AtomicLong = AtomicLong()
    private val cdrLengthCounts = AtomicLongArray(40)
    private val extensionCounts = AtomicLongArray(40)

    init {
        if (referencePoint.isAttachedToAlignmentBound) throw IllegalArgumentException()
    }

    override fun report(stream: PrintStream) {
        stream.println()
        stream.println("Coverage of $referencePoint:")
        // Bucket 0 of the upstream histogram is never printed, and each upstream row is labelled
        // with a minus sign.
        for (i in (cdrLengthCounts.length() - 1) downTo 1) {
            stream.println("-${i}\t${cdrLengthCounts[i]}\t${Formats.decimalFormat.format(100.0 * cdrLengthCounts[i] / totalReads.get())}%")
        }
        for (i in 0 until extensionCounts.length()) {
            stream.println("${i}\t${extensionCounts[i]}\t${Formats.decimalFormat.format(100.0 * extensionCounts[i] / totalReads.get())}%")
        }
    }

    override fun consume(alignments: VDJCAlignments) {
        // The read is counted before the hit check, so alignments with no best hit, or with no
        // target covering the point, still lower every percentage.
        totalReads.incrementAndGet()
        val hit = alignments.getBestHit(referencePoint.getGeneType()) ?: return
        var cdrLen = -1
        var ext3 = -1
        for (i in alignments.targets.indices) {
            val cdrPos = hit.getPosition(i, referencePoint)
            if (cdrPos != -1) {
                // Across targets, the widest reach on each side is kept: a target aligned over
                // 10..70 with the point at 40 gives 30 before and 30 after.
                cdrLen = max(cdrPos - hit.alignments[i].sequence2Range.lower, cdrLen)
                ext3 = max(hit.alignments[i].sequence2Range.upper - cdrPos, ext3)
            }
        }
        if (cdrLen == -1) return
        // Longer extents fall into the last bucket
        cdrLengthCounts.incrementAndGet(min(cdrLengthCounts.length() - 1, cdrLen))
        extensionCounts.incrementAndGet(min(extensionCounts.length() - 1, ext3))
    }

    override fun reset() {
        totalReads.set(0)
        for (i in 0 until cdrLengthCounts.length()) { cdrLengthCounts.set(i, 0); extensionCounts.set(i, 0) }
    }

    override fun finish() {
        suffixSum(cdrLengthCounts)
        suffixSum(extensionCounts)
    }

    // Each bucket ends up holding the count of all extents at least that long
    private fun suffixSum(array: AtomicLongArray) {
        var sum: Long = 0
        for (i in (array.length() - 1) downTo 0) {
            sum += array[i]
            array.set(i, sum)
        }
    }
}
