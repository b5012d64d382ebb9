package com.fentatro.search

/**
 * One output column: its header and the function that computes the cell of an object.
 */
class ColumnDescriptor<in T>(val header: String, private val extract: (CalcContext, T) -> Any?) {
    /** The cell of [obj]; may be null (written as empty). */
    fun compute(calc: CalcContext, obj: T): Any? = extract(calc, obj)

    companion object {
        @JvmStatic
        fun <T> create(header: String, extract: (CalcContext, T) -> Any?): ColumnDescriptor<T> =
            ColumnDescriptor(header, extract)

        @JvmStatic
        fun <T> of(header: String, extract: (CalcContext, T) -> String): ColumnDescriptor<T> =
            ColumnDescriptor(header, extract)
    }
}
