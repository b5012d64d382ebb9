/*
 * Opens a *.raln file and reads its framing eagerly in the constructor. It reads the begin magic
 * and header from the start, checks the end magic, then reads the trailer's footer offset and
 * record count. Last, it reads the footer at that offset. Any failure closes the accessor before
 * rethrowing, since the caller never receives an object to close; on success, records start at
 * dataStart.
 */
package com.fentatro.search

import com.fentatro.app.ApplicationException
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.search.RalnFileMarkers.checkBeginMagic
import com.fentatro.search.RalnFileMarkers.checkEndMagic
import java.nio.file.Files
import java.nio.file.Path

class RalnReader(path: Path) : AutoCloseable {
    val file = MicFileAccessor(path, 3)

    //
    // open file, check magic
    //
    val header: RepertoireHeader

    val footer: RepertoireFooter

    val recordCount: Long

    val dataStart: Long

    init {
        try {
            if (Files.size(path) < RalnFileMarkers.magicLength) {
                throw ApplicationException("Malformed *.raln file.")
            }

            header = file.openInput().use { input ->
                input.checkBeginMagic()

                input.readNotNull<RepertoireHeader>()
            }

            // Captured after the header stream is finished and before the end-magic check reads
            // elsewhere in the file.
            dataStart = file.position()

            file.checkEndMagic()

            // Trailer layout: two longs (16 bytes) just before the end magic, read as footer offset,
            // then record count.
            val footerAndCount = file.openInputAt(-16L - RalnFileMarkers.endMagic.size).use { input ->
                val footerOffset = input.readLong()
                val recordCount = input.readLong()
                footerOffset to recordCount
            }

            recordCount = footerAndCount.second

            // The offset comes from the trailer and matches the dataEnd that RalnWriter stores
            // once records are flushed.
            footer = file.openInputAt(footerAndCount.first).use { input ->
                input.readNotNull<RepertoireFooter>()
            }
        } catch (e: Throwable) {
            file.close()
            throw e
        }
    }

    override fun close() {
        file.close()
    }
}
