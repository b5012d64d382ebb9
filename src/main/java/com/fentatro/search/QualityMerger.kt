package com.fentatro.search

import com.fentatro.core.sequence.SequenceQuality

/** The mean, at each position, of the qualities of the reads of one sequence. */
class QualityMerger(length: Int) {
    private val sums = LongArray(length)
    private var count = 0L

    @Synchronized
    fun add(quality: SequenceQuality) {
        require(quality.size() == sums.size) { "Quality length ${quality.size()} differs from ${sums.size}" }
        for (i in sums.indices) sums[i] += quality.value(i).toLong()
        count++
    }

    /** The mean qualities, rounded; zeros if nothing was added. */
    @Synchronized
    fun result(): SequenceQuality =
        SequenceQuality(ByteArray(sums.size) { if (count == 0L) 0 else Math.round(sums[it].toDouble() / count).toByte() }, true)
}
