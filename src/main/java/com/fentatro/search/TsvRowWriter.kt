/*
 * Holds a text buffer and formats tab-separated rows of ranks followed by occurrences, total
 * weight and unique count.
 */
package com.fentatro.search

class TsvRowWriter(val output: AnnotationSchema? = null) {
    val buffer = StringBuilder()

    /** Same as [buffer]. */
    val builder: StringBuilder get() = buffer

    companion object {
        @JvmStatic
        fun formatRow(list: List<Rank>, t: UniqueTagStats): String {
            return (list.map { it.toString() } + arrayOf(t.occurrences, t.totalWeight, t.uniqueCount).asList()).joinToString("\t")
        }
    }

    override fun toString(): String {
        return buffer.toString()
    }
}
