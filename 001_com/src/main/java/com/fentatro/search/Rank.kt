package com.fentatro.search

/**
 * Each tag value class is bound to its own numeric id from 1 to 4.
 */
@TagValueSubtypes(
    TagValueSubtype(1, SequenceQualityTagValue::class),
    TagValueSubtype(2, NucleotideTagValue::class),
    TagValueSubtype(3, StringTagValue::class),
    TagValueSubtype(4, LongTagValue::class)
)
interface Rank : Comparable<Rank> {
    fun isTerminal(): Boolean
    /**
     * Can return null, so a chain of ranks can end.
     */
    fun next(): Rank?
}
