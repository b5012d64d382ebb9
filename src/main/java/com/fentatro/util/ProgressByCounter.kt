/*
 * Thread-safe progress based on a counter: progress is count divided by total, and the work counts
 * as finished once count reaches total. close forces the count to total, so the reported progress
 * is complete even if the work exits early or throws. The companion invoke functions create a
 * counter and either register it with SmartProgressReporter under a stage name or delegate it to a
 * parent. They then run body inside use, so close always runs.
 */
package com.fentatro.util

import java.util.concurrent.atomic.AtomicLong

class ProgressByCounter @PublishedApi internal constructor(
        private val total: Long,
        private val count: AtomicLong = AtomicLong()
) : CanReportProgress, AutoCloseable {
    override fun getProgress() =
            count.toDouble() / total

    override fun isFinished() =
            count.get() >= total

    fun advance() {
        count.incrementAndGet()
    }

    fun advance(delta: Int) {
        count.addAndGet(delta.toLong())
    }

    override fun close() {
        // Completion is guaranteed here even if fewer advances happened.
        count.set(total)
    }

    companion object {
        inline operator fun <T> invoke(stage: String, total: Long, body: (ProgressByCounter) -> T) =
                ProgressByCounter(total).use { progress ->
                    SmartProgressReporter.startProgressReport(stage, progress)
                    body(progress)
                }

        inline operator fun <T> invoke(parent: ProgressAndStage, stage: String, total: Long, body: (ProgressByCounter) -> T) =
                ProgressByCounter(total).also { parent.delegate(stage, it) }.use { progress ->
                    body(progress)
                }
    }
}
