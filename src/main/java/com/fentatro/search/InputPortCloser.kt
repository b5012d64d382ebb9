/*
 * On close, puts null into the wrapped input port, ending its stream.
 */
package com.fentatro.search

import cc.redberry.pipe.InputPort

internal class InputPortCloser(private val port: InputPort<Any>) : AutoCloseable {
    override fun close() {
        port.put(null)
    }
}
