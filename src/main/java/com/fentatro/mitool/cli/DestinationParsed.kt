/*
 * Pairs a record predicate with an output path, and gives each destination its own fresh filter
 * report.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.report.FilterReport

import java.nio.file.Path

class DestinationParsed(
        val filter: (MicRecord) -> Boolean,
        val path: Path
) {
    val report = FilterReport()
}
