/*
 * Each call to next sets the parent's progress to calls so far divided by count, e.g. the third of
 * 4 gives 0.75.
 */
package com.fentatro.util

import java.util.concurrent.atomic.AtomicLong

class ProgressProxy(private val p: ProgressAndStage, private val count: Long) {
    private var counter = AtomicLong()

    fun next() {
        p.progress = 1.0 * counter.incrementAndGet() / count
    }
}
