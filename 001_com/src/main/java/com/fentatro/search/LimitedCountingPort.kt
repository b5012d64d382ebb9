package com.fentatro.search

import cc.redberry.pipe.util.CountingOutputPort

interface LimitedCountingPort<T> : CountingOutputPort<T>, ReportingOutputPort<T> {
    /**
     * Expected total count; progress reports count divided by this.
     */
    val limit: Long
}
