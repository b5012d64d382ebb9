/*
 * Adds chaining operations to a progress-reporting port. Each operation wraps this port in a new
 * one and passes this port in as well, so the new port is built with a reference to the original.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.util.SimpleProcessorWrapper
import cc.redberry.pipe.util.filter
import com.fentatro.util.CanReportProgress
import com.fentatro.util.ProgressAndStage
import com.fentatro.util.SmartProgressReporter

interface ReportingOutputPort<T : Any> : ProgressOutputPort<T>, CanReportProgress {
    fun <O : Any> map2(fn: (T) -> O): ReportingOutputPort<O> =
        ReportingOutputPort(SimpleProcessorWrapper(this, FunctionProcessor(fn)), this)

    fun filter2(fn: (T) -> Boolean): ReportingOutputPort<T> =
        ReportingOutputPort(this.filter(FunctionFilter(fn)), this)

    fun peek(fn: (T) -> Unit): ReportingOutputPort<T> =
        ReportingOutputPort(SimpleProcessorWrapper(this, InvokingProcessor(fn)), this)

    /**
     * A null progressAndStage registers nothing; the same port is returned either way, so calls
     * can chain.
     */
    fun withProgressStage(progressAndStage: ProgressAndStage?, message: String): OutputPort<T> {
        progressAndStage?.delegate(message, this)
        return this
    }

    fun withProgressReport(message: String): OutputPort<T> {
        SmartProgressReporter.startProgressReport(message, this)
        return this
    }
}
