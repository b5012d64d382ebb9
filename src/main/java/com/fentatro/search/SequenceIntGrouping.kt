package com.fentatro.search

/**
 * Iterates the integers of a sequence, keying each by MutationCodes.codeOf; a once-only sequence
 * allows a single sourceIterator call.
 */
class SequenceIntGrouping(private val sequence: kotlin.sequences.Sequence<Int>) :
    Grouping<Int, Any> {
    override fun sourceIterator(): Iterator<Int> {
        return sequence.iterator()
    }

    override fun keyOf(e: Int): Any {
        return MutationCodes.codeOf(e)
    }
}
