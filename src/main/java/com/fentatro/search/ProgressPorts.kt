/*
 * Pairs an output port with a separate progress source: items and close go to the port, while
 * progress and finished state come only from the reporter.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.util.CanReportProgress

object ProgressPorts {
    fun <T : Any> withProgress(port: OutputPort<T>, reporter: CanReportProgress): ReportingOutputPort<T> {
        return object : OutputPort<T>, ReportingOutputPort<T>, CanReportProgress {
            override fun close() {
                port.close()
            }

            override fun take(): T? = port.take()
            override fun getProgress(): Double = reporter.getProgress()
            override fun isFinished(): Boolean = reporter.isFinished

        }
    }

}
