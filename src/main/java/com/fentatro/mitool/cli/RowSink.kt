package com.fentatro.mitool.cli

import java.io.Writer

/**
 * Tab-delimited row sink: writes the header on creation, then one line per row.
 */
internal class RowSink(private val out: Writer, header: List<String>) {

    var rowsWritten = 0L
        private set

    init {
        out.append(header.joinToString("\t")).append('\n')
    }

    fun write(lines: List<String>) {
        lines.forEach { line ->
            out.append(line).append('\n')
            // Counts data lines only; the header written in init is never counted.
            rowsWritten++
        }
    }
}
