/*
 * Writes and reads delimited tables, choosing a tab or semicolon separator from the file type.
 * Writing prints a header row of column names, then one row per item built by the column
 * functions. Reading opens the file twice: the first pass reads only the header to map names to
 * positions, and the second streams the remaining lines to the callback as maps of column name to
 * value.
 */
package com.fentatro.search

import com.fentatro.app.ApplicationException
import com.fentatro.app.InputFileType
import com.fentatro.util.readLinesFromGz
import com.fentatro.util.zippedOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.Objects
import java.util.stream.Collectors
import kotlin.io.path.name

object DelimitedFiles {

    /**
     * Tab for the TSV types, semicolon for the CSV types; any other extension throws
     * IllegalArgumentException.
     */
    fun separatorFor(path: Path) = when {
        InputFileType.TSV.matches(path) -> "\t"
        InputFileType.TSV_GZ.matches(path) -> "\t"
        InputFileType.CSV.matches(path) -> ";"
        InputFileType.CSV_GZ.matches(path) -> ";"
        else -> throw IllegalArgumentException("unknown extension of ${path.name}")
    }

    inline fun <reified T> writeTable(path: Path, data: Iterable<T>, columns: Map<String, (T) -> Any?>) {
        val separator = separatorFor(path)
        PrintStream(zippedOutputStream(path).buffered()).use { stream ->
            stream.printJoinedLine(columns.keys, separator)
            // Each row's cells follow the iteration order of the column map, so they line up with
            // the header printed from its keys.
            stream.printRows(data, columns, separator)
        }
    }

    fun <R> readTableWith(path: Path, columns: Collection<String>, pattern: String, callback: (Sequence<Map<String, String?>>) -> R): R {
        val headerLine = readLinesFromGz(path) { it.firstOrNull() }
            ?: throw ApplicationException("no header row in file $path", false)
        val columnIndexes = mutableMapOf<String, Int>()
        // If a header name appears twice, its later position overwrites the earlier one.
        headerLine.split(pattern.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEachIndexed { index, s -> columnIndexes[s] = index }
        // Fails before any data row is read if a requested column is missing from the header.
        columns.firstOrNull { !columnIndexes.containsKey(it) }?.let {
            throw ApplicationException("no column with name $it, got ${columnIndexes.keys} ($path)", false)
        }
        // Second pass over the file; drop(1) skips the header again, and the callback's result
        // becomes the return value.
        return readLinesFromGz(path) { lines ->
            callback.invoke(lines
                .drop(1)
                .map(RowColumnMapper(pattern, columns, columnIndexes)))
        }
    }

    fun PrintStream.printJoinedLine(collection: Collection<String>, separator: String) {
        println(java.lang.String.join(separator, collection))
    }

    fun <T> PrintStream.printRows(data: Iterable<T>, columns: Map<String, (T) -> Any?>, separator: String) {
        for (row in data)
            println(columns.values.stream().map { column -> cellText(row, column) }.collect(Collectors.joining(separator)))
    }

    /**
     * A null cell value prints as an empty string.
     */
    private fun <T> cellText(row: T, column: (T) -> Any?): String = Objects.toString(column(row), "")
}
