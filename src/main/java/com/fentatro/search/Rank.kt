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
sealed interface Rank : Comparable<Rank> {
    val isTerminal: Boolean
    /**
     * The next, coarser rank; a terminal rank returns itself, so a chain of ranks ends there.
     */
    fun next(): Rank

    /**
     * The terminal rank down the chain, the part records are grouped and sorted by: a sequence
     * with quality gives its sequence, the other values themselves.
     */
    fun key(): Rank = if (isTerminal) this else next().key()

    /** Same as [key]. */
    fun rank(): Rank = key()
}
