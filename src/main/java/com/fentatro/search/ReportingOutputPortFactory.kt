package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.util.CanReportProgress

/** The records of [port] with the progress of [progress]. */
fun <T : Any> ReportingOutputPort(port: OutputPort<T>, progress: CanReportProgress): ReportingOutputPort<T> =
    ProgressPorts.withProgress(port, progress)
