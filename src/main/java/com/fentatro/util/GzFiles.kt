package com.fentatro.util

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

private fun Path.isGz() = fileName.toString().endsWith(".gz")

/**
 * Gives [block] the lines of the file, which is gunzipped when its name ends with ".gz"; the file
 * is closed when block returns, so the sequence must not escape it.
 */
fun <R> readLinesFromGz(path: Path, block: (Sequence<String>) -> R): R {
    val raw: InputStream = Files.newInputStream(path)
    val input = if (path.isGz()) GZIPInputStream(raw) else raw
    return input.bufferedReader().useLines(block)
}

/** Opens the file for writing, gzipped when its name ends with ".gz". */
fun zippedOutputStream(path: Path): OutputStream {
    val raw = Files.newOutputStream(path)
    return if (path.isGz()) GZIPOutputStream(raw) else raw
}
