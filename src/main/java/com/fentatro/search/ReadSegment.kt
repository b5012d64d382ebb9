package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality

/**
 * A record holding one sequence with qualities, which can be replaced keeping the rest of the
 * record.
 */
interface ReadSegment {
    val sequence: NSequenceWithQuality

    /** The same record with its sequence replaced by [fn] of it. */
    fun transform(fn: (NSequenceWithQuality) -> NSequenceWithQuality): ReadSegment
}
