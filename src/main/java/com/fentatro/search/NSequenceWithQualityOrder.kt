package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality

/**
 * The order of sequence-with-quality tag values: by sequence, then by the quality values from the
 * first position on, consistent with equals.
 */
internal operator fun NSequenceWithQuality.compareTo(other: NSequenceWithQuality): Int {
    val bySequence = sequence.compareTo(other.sequence)
    return if (bySequence != 0) bySequence else java.util.Arrays.compare(quality.data, other.quality.data)
}
