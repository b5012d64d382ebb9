/*
 * Writes a *.raln file in a fixed call order: writeHeader once, write for each fragment,
 * optionally writeFooter, then close. close flushes the record session and appends the footer. It
 * then appends the data-end offset, the record count and the end magic, which RalnReader reads
 * back from the file's tail.
 */
package com.fentatro.search

import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import com.fentatro.mitool.repertoire.container.RepertoireHeader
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

    /** Writes the begin magic and [header]; fragment records may follow. */
    fun writeHeader(header: RepertoireHeader) {
        (output ?: throw IllegalStateException("Header is already written")).use { out ->
            out.write(RalnFileMarkers.beginMagic)
            out.writeObject(header)
        }
        // Clearing output makes a second writeHeader call throw.
        output = null
        fragmentWriter = storage.openRecordWriter(options)
    }

    /** Writes one fragment record (after [writeHeader]). */
    fun write(fragment: AlignedFragment) {
        (fragmentWriter ?: throw IllegalStateException("Header is not written")).write(fragment)
        recordCount++
    }

    /** Sets the footer that [close] writes after the records. */
    fun writeFooter(footer: RepertoireFooter) {
        this.footer = footer
    }

    override fun close() {
        if (output == null && fragmentWriter == null) {
            return
        }

        // If the header was never written, the storage is closed without a footer or end magic,
        // and then close throws.
        if (fragmentWriter == null) {
            output = null
            storage.close()
            throw IllegalStateException()
        }

        // flush, write end
        (fragmentWriter ?: throw IllegalStateException()).close()
        fragmentWriter = null

        // Position after the flushed records, stored in the trailer as the footer offset.
        val dataEnd = storage.position()

        storage.openOutput().use { output ->
            output.writeObject(footer)
        }

        // Trailer layout: 8 + 8 bytes, then the 8-byte end magic, so a reader finds it 24 bytes
        // from the end.
        storage.openOutput().use { output ->
            output.writeLong(dataEnd)
            output.writeLong(recordCount)
            output.write(RalnFileMarkers.endMagic)
        }

        storage.close()
    }
}
