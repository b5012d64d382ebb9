/*
 * Defines an export column option that takes no arguments and, when created, builds a column
 * descriptor from a fixed header and extraction function.
 */
package com.fentatro.search

import kotlin.ranges.IntRange

internal class ExportOption<T : Any>(
    override val priority: Int,
    override val cmdArgName: String,
    override val description: String,
    private val header: String,
    override val deprecation: String?,
    private val extract: (CalcContext, T) -> String
) : AnalysisRecordState() {
    /**
     * The range holds only zero, which fits tryParseArgs ignoring its input.
     */
    override val arity: IntRange = 0..0
    private val placeholder = ""

    override fun tryParseArgs(args: List<String>): Unit {
        return
    }

    override fun create(ph: AnalysisContext, args: List<String>): ColumnDescriptor<T> {
        // Both ph and args are ignored, so each call yields a descriptor from the same header and
        // extract.
        return ColumnDescriptor.of(header, extract)
    }

    override fun placeholder(): String = placeholder

    override fun getCompletionCandidates(): Iterable<String> {
        return listOf()
    }
}
