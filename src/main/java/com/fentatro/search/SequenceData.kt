package com.fentatro.search

/**
 * Per-position data of a read, such as [com.fentatro.core.sequence.SequenceQuality]; the element
 * type of [AbstractSequenceQualityBuilder].
 */
interface SequenceData {
    fun size(): Int
}
