/*
 * Holds the resolved tags, buffer input and close action of one export output.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.InputPort
import com.fentatro.qc.RawRecord2
import com.fentatro.qc.SearchResult

internal class ExportOutput(
    val tags: List<SearchResult>,
    val input: InputPort<RawRecord2>,
    val closeFunction: () -> Unit
)
