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

/** Mutation ints in the encoding of [Mutations]: position << 12 | type << 10 | from << 5 | to. */
internal object MutationInts {
    const val INSERTION = 1
    const val SUBSTITUTION = 2
    const val DELETION = 3

    fun substitution(position: Int, from: Byte, to: Byte): Int = encode(position, SUBSTITUTION, from.toInt(), to.toInt())
    fun deletion(position: Int, from: Byte): Int = encode(position, DELETION, from.toInt(), 0)
    fun insertion(position: Int, to: Byte): Int = encode(position, INSERTION, 0, to.toInt())

    fun position(m: Int): Int = m shr 12
    fun type(m: Int): Int = (m ushr 10) and 3
    fun from(m: Int): Byte = ((m ushr 5) and 31).toByte()
    fun to(m: Int): Byte = (m and 31).toByte()

    private fun encode(position: Int, type: Int, from: Int, to: Int): Int =
        (position shl 12) or (type shl 10) or (from shl 5) or to
}
