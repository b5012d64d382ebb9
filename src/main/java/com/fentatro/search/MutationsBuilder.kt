package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence
import gnu.trove.list.array.TIntArrayList

/** Collects mutation ints (in the [Mutations] encoding, in order) into a [Mutations] object. */
class MutationsBuilder<S : Sequence<S>>(private val alphabet: Alphabet<S>) {
    private val mutations = TIntArrayList()

    fun append(mutation: Int): MutationsBuilder<S> {
        mutations.add(mutation)
        return this
    }

    fun build(): Mutations<S> = Mutations(alphabet, *mutations.toArray())

    /** Builds the result and empties the builder. */
    fun createAndDestroy(): Mutations<S> = build().also { mutations.clear() }
}
