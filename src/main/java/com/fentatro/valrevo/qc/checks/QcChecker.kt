package com.fentatro.valrevo.qc.checks

import com.fentatro.search.RunReport
import java.nio.file.Path

/**
 * One quality check over the reports of an analysis run. A checker rates each report it reads
 * against its [QcCheckWithBoundaries] in its [Direction].
 */
interface QcChecker {
    /** True when the run holds a report this check reads. */
    fun hasReports(runReport: RunReport): Boolean

    /** One result per report this check reads; [path] is the run report file. */
    fun evaluate(runReport: RunReport, path: Path): List<QcCheckResult>

    /** Which side of the boundaries is good. */
    enum class Direction {
        /** Higher is better: OK from `upper` on, WARN from `middle` on, ALERT below. */
        Over,

        /** Lower is better: OK up to `middle`, WARN up to `upper`, ALERT above. */
        Below
    }

    /** Outcome of a check, from good to bad. */
    enum class QualityStatus { OK, WARN, ALERT }
}
