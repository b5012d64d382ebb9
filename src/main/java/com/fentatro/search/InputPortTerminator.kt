/*
 * Public counterpart that ends the wrapped input port by putting null on close.
 */
package com.fentatro.search

import cc.redberry.pipe.InputPort

class InputPortTerminator(private val port: InputPort<Any>) : AutoCloseable {
    override fun close() {
        port.put(null)
    }
}
