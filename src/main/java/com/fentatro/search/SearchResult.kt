package com.fentatro.search

/**
 * Result of a hit search that names the columns it writes.
 */
interface SearchResult {
    fun getColumnNames(): List<String>
}
