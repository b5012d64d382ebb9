/*
 * Creates a MicRecordWriter for each output path it is given.
 */
package com.fentatro.mitool.cli

import com.fentatro.search.MicRecordWriter
import java.nio.file.Path

internal object PathToRecordWriter : (Path) -> MicRecordWriter {
    override fun invoke(p: Path) = MicRecordWriter(p, 1)
}
