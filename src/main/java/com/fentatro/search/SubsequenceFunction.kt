/*
 * Runs an inner extractor function on a record and cuts its result to the range of a Subsequence;
 * a null result passes through unchanged.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.container.MicRecord
import com.fentatro.search.SequenceExtractor2.Extractors.Subsequence

class SubsequenceFunction(private val function: (MicRecord) -> NSequenceWithQuality?,
                          private val subsequence: Subsequence) : (MicRecord) -> NSequenceWithQuality? {
    override fun invoke(record: MicRecord): NSequenceWithQuality? {
        // For a size of 10, from = -3 maps to 8 and to = -1 maps to 10, the full length.
        val tmp = function(record) ?: return null
        // Negative positions are counted from the end of the sequence
        return tmp.getRange(
            if (subsequence.from >= 0) subsequence.from else tmp.size() + subsequence.from + 1,
            if (subsequence.to >= 0) subsequence.to else tmp.size() + subsequence.to + 1
        )
    }
}
