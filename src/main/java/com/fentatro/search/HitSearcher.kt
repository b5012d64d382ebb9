/*
 * Maps a query sequence to a possibly null result and names its output columns.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Sequence

interface HitSearcher<S : Sequence<S>, out R : SearchResult?> {
    fun search(sequence: S): R
    fun getColumnNames(): List<String>
}
