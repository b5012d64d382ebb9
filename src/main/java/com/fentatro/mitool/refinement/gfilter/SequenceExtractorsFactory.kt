/*
 * Function interface that gives the SequenceExtractor to use for a sequence key string.
 */
package com.fentatro.mitool.refinement.gfilter

fun interface SequenceExtractorsFactory<T> {
    fun getSequenceExtractor(seqKey: String): SequenceExtractor<T>
}
