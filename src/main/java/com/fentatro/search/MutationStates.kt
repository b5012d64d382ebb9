package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Sequence

/** The state of a mutated sequence at each position of its parent, for the state-matrix tables. */
object MutationStates {
    /**
     * One text per parent position: the letters the mutated sequence has there. That is the parent
     * letter or its substitute, "-" for a deleted letter, preceded by the letters inserted before
     * it; letters inserted after the last parent letter end the last text. For parent ACGT with
     * SC1G, DG2 and I4A (0-based positions) this gives A, G, -, TA.
     */
    @JvmStatic
    fun <S : Sequence<S>> parentMutationsTexts(parent: S, mutations: Mutations<S>): List<String> {
        val mutated = mutations.mutate(parent)
        val texts = ArrayList<String>(parent.size())
        // Next letter of the mutated sequence not yet given to a parent position.
        var next = 0
        for (i in 0 until parent.size()) {
            val at = mutations.convertToSeq2Position(i)
            val text = StringBuilder()
            // A deleted letter stands where -at - 1 would be; the letters before that are inserted.
            val end = if (at < 0) -at - 1 else at
            while (next < end) text.append(mutated.symbolAt(next++))
            if (at < 0) text.append('-') else text.append(mutated.symbolAt(next++))
            texts += text.toString()
        }
        if (next < mutated.size() && texts.isNotEmpty())
            texts[texts.size - 1] = texts.last() + (next until mutated.size()).joinToString("") { mutated.symbolAt(it).toString() }
        return texts
    }
}
