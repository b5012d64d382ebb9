package com.fentatro.mitool.refinement.gfilter

import com.fentatro.search.CloseAction

/**
 * What a post-filter can use: a temporary directory, the grouping of the record stream and the
 * sequences of records.
 */
class KeyedFilterContext<T : KeyedRecord>(
    val tmp: CloseAction,
    private val grouping: StreamGrouping<T>,
    val sequences: SequenceExtractorsFactory<T>
) {
    /**
     * The context for [node]; fails if the stream is not grouped as the node expects.
     */
    fun addNode(node: KeyedFilterNode): KeyedFilterContext<T> {
        grouping.getKeyExtractor(node.expectedSorting)
        return this
    }

    /**
     * The key of the groups by [tagNames] (the next grouping levels) and the context inside such
     * groups.
     */
    fun getKeyExtractor(tagNames: List<String>): Pair<KeyExtractor<T>, KeyedFilterContext<T>> {
        val (extractor, residual) = grouping.getKeyExtractor(tagNames)
        return extractor to KeyedFilterContext(tmp, residual, sequences)
    }
}
