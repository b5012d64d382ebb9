package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.util.concurrent.atomic.AtomicBoolean

// Closes itself once the wrapped port is exhausted and runs the close action exactly once
class ClosingOutputPort<T : Any>(private val port: OutputPort<T>, private val closeAction: CloseAction) :
    OutputPort<T> {
    /**
     * compareAndSet lets only the first close, whether from take() or an external call, close the
     * port and run closeAction.
     */
    private val closed = AtomicBoolean(false)

    override fun take(): T? {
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
