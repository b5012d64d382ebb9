package com.fentatro.mitool.refinement.gfilter

/**
 * Read the description of [UMIGrouping] interface
 */
interface StreamGrouping<T : KeyedRecord> {
    /**
     * Returns the key extractor for the given tags together with the grouping for the remaining stream
     */
    fun getKeyExtractor(tagNames: List<String>): Pair<KeyExtractor<T>, StreamGrouping<T>>
}
