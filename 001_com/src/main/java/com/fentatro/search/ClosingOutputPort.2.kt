package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.util.concurrent.atomic.AtomicBoolean

// Closes itself once the wrapped port is exhausted and notifies the callback exactly once
class ClosingOutputPort<T>(
    private val port: OutputPort<T>,
    private val closeCallback: CloseCallback
) : OutputPort<T> {
    /**
     * compareAndSet lets only the first close, whether from take() or an external call, close the
     * port and fire the callback.
     */
    private val closed = AtomicBoolean(false)

    override fun take(): T? {
        val item = port.take()
        // Null marks the end of the wrapped stream, which triggers the close.
        if (item == null) close()
        return item
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            port.close()
            closeCallback.onClose()
        }
    }
}
