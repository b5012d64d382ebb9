package com.fentatro.util

import com.fentatro.search.Formats

/**
 * Report of a command or step. It is written as text with [writeReport]; the implementations are
 * also data classes that Jackson writes as JSON, so this interface adds no getters.
 */
interface Report {
    fun writeReport(formats: Formats)
}

/** Collects figures while a step runs and builds its report at the end. */
interface ReportBuilder {
    fun buildReport(): Report
}
