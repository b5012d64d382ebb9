/*
 * A counting port whose expected size is its limit, for progress reports.
 */
package com.fentatro.search

interface LimitedCountingPort<T : Any> : CountingOutputPort<T>, ReportingOutputPort<T> {
    val limit: Long

    override fun expectedSize(): Long = limit
}
