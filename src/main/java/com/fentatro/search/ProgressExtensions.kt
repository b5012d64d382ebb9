package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.util.CanReportProgress

/** This port with its progress taken from [reporter] (see [ProgressPorts.withProgress]). */
fun <T : Any> OutputPort<T>.withProgress(reporter: CanReportProgress): ReportingOutputPort<T> =
    ProgressPorts.withProgress(this, reporter)
