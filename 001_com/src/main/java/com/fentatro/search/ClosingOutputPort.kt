package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.util.concurrent.atomic.AtomicBoolean

class ClosingOutputPort(private val port: OutputPort<Any>, private val closeAction: CloseAction) :
    OutputPort<Any> {
    private val closed = AtomicBoolean(false)

    override fun take(): Any? {
        val tp = port.take()
        // A null from take means the source is exhausted, so close it here.
        if (tp == null) {
            close()
        }
        return tp
    }

    override fun close() {
        // compareAndSet runs port close and closeAction at most once, even with concurrent
        // callers.
        if (closed.compareAndSet(false, true)) {
            port.close()
            closeAction.run()
        }
    }
}
