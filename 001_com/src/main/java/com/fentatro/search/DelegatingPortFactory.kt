package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import cc.redberry.pipe.OutputPortFactoryWithType

class DelegatingPortFactory(
    private val factory: OutputPortFactory<*>,
    private val closeableFactory: OutputPortFactory<*>
) : OutputPortFactoryWithType {
    override fun createPort(): OutputPort<*> {
        // The cast throws unless the delegate returns a ReportingOutputPort.
        return factory.createPort() as ReportingOutputPort<*>
    }

    override fun close() {
        // Close goes to closeableFactory, not to the factory that makes ports.
        closeableFactory.close()
    }

}
