package com.fentatro.mitool.refinement.gfilter

/**
 * Maps a sequence key to the extractor that reads that sequence from records.
 */
interface SequenceExtractorsFactory<T> {
    fun getSequenceExtractor(seqKey: String): SequenceExtractor<T>
}
