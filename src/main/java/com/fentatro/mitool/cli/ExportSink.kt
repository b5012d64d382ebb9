/*
 * Groups tag names, an aligned-hit input port and a close callback.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.InputPort
import com.fentatro.search.AlignedHit

internal class ExportSink (
    val tagNames: List<String>,
    val input: InputPort<AlignedHit>,
    val closeFunction: () -> Unit
)
