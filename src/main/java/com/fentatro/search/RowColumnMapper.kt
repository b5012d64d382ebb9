/*
 * Turns one delimited line into a map of the requested columns. A column maps to null when the
 * line is too short or its field is empty. For example, "a;;" split on ";" keeps only ["a"], so
 * the column at index 1 maps to null.
 */
package com.fentatro.search

class RowColumnMapper(
    private val pattern: String,
    private val columns: Collection<String>,
    private val columnIndexes: Map<String, Int>
) : (String) -> Map<String, String?> {
    override fun invoke(line: String): Map<String, String?> {
        val splitLine = line.split(pattern.toRegex()).dropLastWhile { it.isEmpty() }
        val result = HashMap<String, String?>()
        for (it in columns) {
            // The non-null assertion relies on every requested column being in the index map,
            // which readTableWith checks first.
            val index = columnIndexes[it]!!
            val value = if (splitLine.size <= index) null else splitLine[index]
            result[it] = if (value == "") null else value
        }
        return result
    }
}
