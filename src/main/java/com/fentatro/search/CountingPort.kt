/*
 * Wraps an output port and adds the sizer's value for each item taken to a running count, so
 * progress is that count divided by the expected total.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class CountingPort(
    private val port: OutputPort<Any>,
    private val sizer: (Any) -> Number,
    private val total: Long
) : ReportingOutputPort<Any> {
    private val finished = AtomicBoolean(false)
    private val processed = AtomicLong(0)
    override fun take(): Any? {
        //counting!
        val it = port.take()
        // A null item ends the stream, so the port is marked finished here.
        if (it === null) {
            finished.set(true)
            return null
        }
        processed.addAndGet(sizer.invoke(it).toLong())
        return it
    }

    override fun getProgress(): Double = 1.0 * processed.get() / total

    override fun isFinished(): Boolean {
        return finished.get()
    }
}
