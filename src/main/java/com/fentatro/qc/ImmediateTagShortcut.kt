/*
 * Holds a search result that is just one immediate index value.
 */
package com.fentatro.qc

data class ImmediateTagShortcut(val immediateIndex: Int) : SearchResult
