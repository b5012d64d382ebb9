/*
 * Appends the entry's bytes to the list, treating a null list as empty.
 */
package com.fentatro.search

internal class BytesAccumulator(private val entry: Pair<String, ByteArray>) : (String, List<ByteArray>?) -> List<ByteArray> {
    override fun invoke(t: String, list: List<ByteArray>?): List<ByteArray> {
        return (list ?: emptyList()) + entry.second
    }
}
