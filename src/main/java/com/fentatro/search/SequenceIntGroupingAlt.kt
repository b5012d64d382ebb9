package com.fentatro.search

/**
 * Iterates the integers of a sequence, keying each by MutationCodes.codeOf; a once-only sequence
 * throws on a second iteration.
 */
class SequenceIntGroupingAlt(private val sequence: kotlin.sequences.Sequence<Int>) :
    Grouping<Int, Any> {
    override fun sourceIterator(): Iterator<Int> {
        return sequence.iterator()
    }

    override fun keyOf(e: Int): Any {
        return MutationCodes.codeOf(e)
    }
}
