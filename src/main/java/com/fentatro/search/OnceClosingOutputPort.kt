/*
 * Reads only from the first port; when it returns null or close is called, both ports are closed,
 * and the second port is never read.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.util.concurrent.atomic.AtomicBoolean

class OnceClosingOutputPort(
    private var first: OutputPort<Any>,
    private var second: OutputPort<Any>
) : OutputPort<Any> {
    private val closed = AtomicBoolean(false)
    override fun take(): Any? {
        val t = first.take()
        if (t == null) {
            close()
        }
        return t
    }

    override fun close() {
        // compareAndSet lets exactly one caller, even a concurrent one, close the ports.
        if (closed.compareAndSet(false, true)) {
            first.close()
            second.close()
        }
    }
}
