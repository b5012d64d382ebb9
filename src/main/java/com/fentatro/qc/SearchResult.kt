/*
 * Sealed marker for tag lookups, matched exhaustively in MicRecord.resolveSequence.
 */
package com.fentatro.qc

sealed interface SearchResult
