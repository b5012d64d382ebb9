/*
 * Describes ways to pull a quality-annotated sequence out of a record: each extractor takes a
 * header and builds a per-record function, so a tag is resolved from the header once per extract
 * call rather than once per record. Subsequence wraps another extractor's function and cuts its
 * output to a range.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.container.MicHeader
import com.fentatro.mitool.container.MicRecord

sealed interface SequenceExtractor2 {
    fun extract(header: MicHeader): (MicRecord) -> NSequenceWithQuality?

    companion object Extractors {
        data class TagSequence(val name: String) : SequenceExtractor2 {
            override fun extract(header: MicHeader): (MicRecord) -> NSequenceWithQuality? =
                TagSequenceFunction(header.tagsInfo[name])
        }

        data class ConstantSequence private constructor(val seq: NSequenceWithQuality) : SequenceExtractor2 {
            constructor(str: String) : this(NSequenceWithQuality(str))

            /**
             * Returns the same stored sequence for every record, ignoring the record.
             */
            override fun extract(header: MicHeader): (MicRecord) -> NSequenceWithQuality? = {
                seq
            }
        }

        data class Subsequence(val nested: SequenceExtractor2, val from: Int, val to: Int) : SequenceExtractor2 {
            override fun extract(header: MicHeader): (MicRecord) -> NSequenceWithQuality? =
                SubsequenceFunction(nested.extract(header), this)
        }
    }
}
