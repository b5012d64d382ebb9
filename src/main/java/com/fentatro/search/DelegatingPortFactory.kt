package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import cc.redberry.pipe.OutputPortFactoryWithType

/**
 * Hands out ports from the first factory, cast to ReportingOutputPort, so a port of any other
 * class throws ClassCastException. close() shuts only the second factory, never the one that
 * creates the ports.
 */
class DelegatingPortFactory(
    private val factory: OutputPortFactory<*>,
    private val closeableFactory: OutputPortFactory<*>
) : OutputPortFactoryWithType<Any, ReportingOutputPort<Any>> {
    override fun createPort(): ReportingOutputPort<Any> {
        @Suppress("UNCHECKED_CAST")
        return factory.createPort() as ReportingOutputPort<Any>
    }

    override fun close() {
        closeableFactory.close()
    }

}
