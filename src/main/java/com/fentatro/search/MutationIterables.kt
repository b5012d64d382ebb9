package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.NucleotideSequence

/** Helpers over mutation lists (mutations are ordered by position). */
object MutationIterables {
    /**
     * The mutations inside [range]: substitutions and deletions of its letters, insertions before
     * its letters after the first; insertions at the range start are kept only with
     * [includeLeftInsertions].
     */
    @JvmStatic
    fun extractWithinRange(
        mutations: Mutations<NucleotideSequence>,
        range: Range,
        includeLeftInsertions: Boolean
    ): Mutations<NucleotideSequence> {
        val inner = mutations.extractAbsoluteMutationsForRange(range.lower, range.upper)
        if (!includeLeftInsertions) return inner
        val leftInsertions = mutations.asSequence()
            .filter { MutationCodes.position(it) == range.lower && MutationCodes.isInsertion(it) }
        return (leftInsertions + inner.asSequence()).asMutations(mutations.alphabet)
    }

    /**
     * Number of mutations by which the two lists differ: those in one of them and not in the
     * other.
     */
    @JvmStatic
    fun mutationDistance(first: Mutations<NucleotideSequence>, second: Mutations<NucleotideSequence>): Int {
        val a = first.asArray().toSet()
        val b = second.asArray().toSet()
        return (a - b).size + (b - a).size
    }
}

/** The mutation codes, in order. */
fun <S : com.fentatro.core.sequence.Sequence<S>> Mutations<S>.asMutationSequence(): Sequence<Int> = asSequence()

/** The mutations of these codes, sorted by position. */
fun <S : com.fentatro.core.sequence.Sequence<S>> Sequence<Int>.asMutations(alphabet: Alphabet<S>): Mutations<S> =
    mutationsOf(alphabet)
