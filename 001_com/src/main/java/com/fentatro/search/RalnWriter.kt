package com.fentatro.search

import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import java.nio.file.Path

class RalnWriter(
    path: Path,
    val options: ConcurrencyLimit = ConcurrencyLimit(3),
) : AutoCloseable {
    val storage: MicFileWriter = MicFileWriter(path)
    var output: MicDataOutput? = storage.createOutput()
    var fragmentWriter: BufferedRecordSink<AlignedFragment>.RecordSinkSession? = null
    var recordCount = 0L
    var footer = RepertoireFooter()

    override fun close() {
        // Repeated close after both are cleared returns without writing.
        if (output == null && fragmentWriter == null) {
            return
        }

        // flush, write end
        (fragmentWriter ?: throw IllegalStateException()).close()
        fragmentWriter = null

        // The fragment session is closed first, so its buffered records reach storage before the
        // data end position is taken.
        val dataEnd = storage.position()

        storage.openOutput().use { output ->
            output.writeFooter(footer)
        }

        // Trailer: two longs followed by the end magic. These are the 16 + 8 bytes RalnReader
        // reads back from the file end.
        storage.openOutput().use { output ->
            output.writeLong(dataEnd)
            output.writeLong(recordCount)
            output.write(RalnFileMarkers.endMagic)
        }

        storage.close()
    }
}
