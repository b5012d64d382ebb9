package com.fentatro.search

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.lorvivel.dto.VDJCLibraryData
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

/** Reads `library.json[.gz]`: a JSON array of library records. */
object LibraryLoader {
    @JvmStatic
    fun loadLibraries(path: Path): List<VDJCLibraryData> {
        val raw = Files.newInputStream(path)
        val input = if (path.fileName.toString().endsWith(".gz")) GZIPInputStream(raw) else raw
        return input.use { jacksonObjectMapper().readValue(it) }
    }
}
