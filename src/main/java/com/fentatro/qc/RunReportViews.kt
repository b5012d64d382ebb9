package com.fentatro.qc

import com.fentatro.search.ValreVoRunReport

/** The run report, as the checkers of this package name it when they read it by step. */
typealias CommandReportBundle = ValreVoRunReport

/** The run report, as the clone-assembly checkers of this package name it. */
typealias AnalysisReport = ValreVoRunReport

/** Every report of type [T] with the command of the step that left it, in step order. */
inline fun <reified T : Any> ValreVoRunReport.findReports(): List<Pair<String, T>> = findReport<T>()
