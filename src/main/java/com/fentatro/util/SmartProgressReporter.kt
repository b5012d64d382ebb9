package com.fentatro.util

import cc.redberry.pipe.util.CountingOutputPort
import java.util.Locale

/**
 * Prints the progress of a running step to stderr from a background (daemon) thread, one line
 * every few seconds ("Stage: 42.5%  ETA: 1m 3s", or "Stage..." while the progress is unknown),
 * until the step reports it is finished. Nothing is printed for a step that finishes within the
 * first interval.
 */
object SmartProgressReporter {
    private const val INTERVAL_MS = 5_000L
    private const val POLL_MS = 100L

    fun startProgressReport(stage: String, reporter: CanReportProgress) =
        startProgressReport(object : CanReportProgressAndStage {
            override fun getStage(): String = stage
            override fun getProgress(): Double = reporter.progress
            override fun isFinished(): Boolean = reporter.isFinished
        })

    fun startProgressReport(reporter: CanReportProgressAndStage) {
        val thread = Thread({ report(reporter) }, "progress-reporter")
        thread.isDaemon = true
        thread.start()
    }

    /** Mean progress of all reporters; finished when all are. */
    fun combinedProgress(reporters: List<CanReportProgress>): CanReportProgress =
        object : CanReportProgress {
            override fun getProgress(): Double =
                if (reporters.isEmpty()) 1.0 else reporters.sumOf { it.progress } / reporters.size

            override fun isFinished(): Boolean = reporters.all { it.isFinished }
        }

    /** Progress of a port as the count of elements taken out of it against the expected total. */
    fun extractProgress(port: CountingOutputPort<*>, total: Long): CanReportProgress =
        object : CanReportProgress {
            override fun getProgress(): Double = 1.0 * port.count / total

            override fun isFinished(): Boolean = port.count >= total
        }

    private fun report(reporter: CanReportProgressAndStage) {
        var stage: String? = null
        var stageStart = 0L
        var stageStartProgress = 0.0
        var nextPrint = System.nanoTime() + INTERVAL_MS * 1_000_000
        while (!reporter.isFinished) {
            val now = System.nanoTime()
            val progress = reporter.progress
            val currentStage = reporter.stage
            if (currentStage != stage) {
                // The estimate starts over with each stage, from where its progress stood.
                stage = currentStage
                stageStart = now
                stageStartProgress = if (progress.isNaN()) 0.0 else progress
            }
            if (now >= nextPrint) {
                System.err.println(line(currentStage, progress, now - stageStart, stageStartProgress))
                nextPrint = now + INTERVAL_MS * 1_000_000
            }
            try {
                Thread.sleep(POLL_MS)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    private fun line(stage: String, progress: Double, elapsedNanos: Long, startProgress: Double): String {
        if (progress.isNaN()) return "$stage..."
        val text = "$stage: ${String.format(Locale.ROOT, "%.1f", 100.0 * progress)}%"
        val done = progress - startProgress
        if (done <= 0.0 || progress >= 1.0) return text
        val eta = (elapsedNanos * (1.0 - progress) / done).toLong()
        return "$text  ETA: ${FormatUtils.nanoTimeToString(eta)}"
    }
}
