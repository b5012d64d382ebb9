/*
 * Pairs an output path with a record filter and its own FilterReport.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.report.FilterReport
import com.fentatro.qc.MicRecord
import java.nio.file.Path

class DestinationParsed(
        val filter: (MicRecord) -> Boolean,
        val path: Path
) {
    val report = FilterReport()
}
