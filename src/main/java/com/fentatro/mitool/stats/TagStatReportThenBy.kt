/*
 * Wraps a comparator and breaks its ties by comparing the entry keys joined with tabs, so entries
 * with different keys never compare equal.
 */
package com.fentatro.mitool.stats

import java.util.Comparator

class TagStatReportThenBy<K : Iterable<String>, V>(
    private val thenBy: Comparator<Map.Entry<K, V>>
) : java.util.Comparator<Map.Entry<K, V>> {
    /**
     * Example: keys [a, b] and [a, c] tie under thenBy, then "a\tb" sorts before "a\tc".
     */
    override fun compare(o1: Map.Entry<K, V>, o2: Map.Entry<K, V>) =
        thenBy.compare(o1, o2).takeIf { it != 0 }
            ?: compareValues(
                o1.key.joinToString("\t"),
                o2.key.joinToString("\t")
            )
}
