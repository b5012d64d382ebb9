/*
 * Wraps a port of Any. The first null from take(), or the first outside close(), closes the inner
 * port and runs closeAction. compareAndSet makes any later close do nothing.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.util.concurrent.atomic.AtomicBoolean

class ClosingOutputPortAlt(private val port: OutputPort<Any>, private val closeAction: CloseAction) :
    OutputPort<Any> {
    private val closed = AtomicBoolean(false)

    override fun take(): Any? {
        val tp = port.take()
        if (tp == null) {
            close()
        }
        return tp
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            port.close()
            closeAction.run()
        }
    }
}
