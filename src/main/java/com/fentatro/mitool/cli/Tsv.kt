package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktError

/** Minimal TSV view for CLI: named columns, string values. */
internal class Tsv(val headers: List<String>, val rows: List<List<String>>) {

    /** Case-sensitive exact match, falling back to a case-insensitive scan. -1 when absent. */
    fun colIndex(name: String): Int = headers.indexOf(name).takeIf { it != -1 }
        ?: headers.indexOfFirst { it.equals(name, ignoreCase = true) }

    fun requireCol(name: String): Int = colIndex(name)
        .takeIf { it != -1 } ?: throw CliktError("Can't find column '$name'.")

    /**
     * Null or blank gives an empty array. Names are trimmed, so "a, b" resolves both, and any
     * unknown name throws.
     */
    fun requireCols(csv: String?): IntArray = if (csv.isNullOrBlank()) intArrayOf()
    else csv.split(',').map { requireCol(it.trim()) }.toIntArray()
}
