/*
 * Callback that writes the stored header to whichever MicRecordWriter it is given.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.container.MicHeader
import com.fentatro.search.MicRecordWriter

internal class HeaderWriter(private val header: MicHeader) : (MicRecordWriter) -> Unit {
    override fun invoke(w: MicRecordWriter) {
        w.writeHeader(header)
    }
}
