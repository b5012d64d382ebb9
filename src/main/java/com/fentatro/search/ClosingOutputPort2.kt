/*
 * Wraps an output port so that the close callback runs once, when the stream is exhausted or
 * closed explicitly.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort

import java.util.concurrent.atomic.AtomicBoolean

class ClosingOutputPort2(
    private val port: OutputPort<Any>,
    private val onClose: CloseCallback
) : OutputPort<Any> {
    private val closed = AtomicBoolean(false)

    override fun take(): Any? {
        val value = port.take()
        // A null from take marks the end of the stream, so the wrapper closes itself.
        if (value == null) {
            close()
        }
        return value
    }

    override fun close() {
        // compareAndSet ensures that repeated or concurrent closes run the callback only once.
        if (closed.compareAndSet(false, true)) {
            port.close()
            onClose.onClosed()
        }
    }
}
