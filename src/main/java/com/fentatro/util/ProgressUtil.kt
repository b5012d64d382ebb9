/*
 * Extension helpers for progress reporting. withPrefix delegates everything to the parent except
 * the stage name, which it prefixes. toProgress turns an atomic counter into a live read-only
 * progress view. startStage resets the parent's stage and progress, then returns a proxy that
 * advances it.
 */
package com.fentatro.util

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

fun CanReportProgressAndStage.withPrefix(prefix: String): CanReportProgressAndStage {
    val parent = this
    return object: CanReportProgressAndStage by parent {
        override fun getStage(): String = prefix + parent.stage
    }
}

fun AtomicLong.toProgress(total: Long): CanReportProgress =
        object : CanReportProgress {
            // Multiplying by 1.0 forces floating division, so 3 of 4 gives 0.75 rather than 0.
            override fun getProgress(): Double = 1.0 * this@toProgress.get() / total

            override fun isFinished(): Boolean = this@toProgress.get() >= total
        }

fun AtomicInteger.toProgress(total: Int): CanReportProgress =
        object : CanReportProgress {
            override fun getProgress(): Double = 1.0 * this@toProgress.get() / total

            override fun isFinished(): Boolean = this@toProgress.get() >= total
        }

fun ProgressAndStage.startStage(newStage: String, count: Long): ProgressProxy {
    stage = newStage
    progress = 0.0
    return ProgressProxy(this, count)
}
