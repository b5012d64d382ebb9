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

    val auxOffset: Long

    val dataEnd: Long

    init {
        try {
            // Files shorter than both markers are rejected before any read.
            if (Files.size(path) < RalnFileMarkers.magicLength) {
                throw ApplicationException("Malformed *.raln file.")
            }

            header = file.openInput().use { input ->
                input.checkBeginMagic()

                input.readNotNull<RepertoireHeader>()
            }

            dataEnd = file.position()

            // The end marker is verified before the trailer longs next to it are trusted.
            file.checkEndMagic()

            // Trailer layout: two longs (16 bytes) just before the end magic, read as footer offset,
            // then aux offset.
            val auxAndFooter = file.openInputAt(-16L - RalnFileMarkers.endMagic.size).use { input ->
                val footerOffset = input.readLong()
                val auxOffset = input.readLong()
                footerOffset to auxOffset
            }

            auxOffset = auxAndFooter.second

            footer = file.openInputAt(auxAndFooter.first).use { input ->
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
