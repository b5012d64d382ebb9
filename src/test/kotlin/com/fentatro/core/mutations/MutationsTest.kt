package com.fentatro.core.mutations

import com.fentatro.core.sequence.NucleotideSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MutationsTest {
    // Layout from the Mutations KDoc: position << 12 | type << 10 | from << 5 | to; A=0 G=1 C=2 T=3.
    private fun sub(position: Int, from: Int, to: Int) = (position shl 12) or (2 shl 10) or (from shl 5) or to
    private fun del(position: Int, from: Int) = (position shl 12) or (3 shl 10) or (from shl 5)
    private fun ins(position: Int, to: Int) = (position shl 12) or (1 shl 10) or to

    private val seq = NucleotideSequence("ACGTAC")

    // ACGTAC: T inserted before 0, C->G at 1, G deleted, G inserted before 4, C deleted at the end.
    private val mutations = Mutations(NucleotideSequence.ALPHABET, ins(0, 3), sub(1, 2, 1), del(2, 1), ins(4, 1), del(5, 2))

    @Test
    fun mutateThenInvertGivesOriginal() {
        val mutated = mutations.mutate(seq)
        assertEquals("TAGTGA", mutated.toString())
        assertEquals(seq, mutations.invert().mutate(mutated))
        assertEquals(mutations, mutations.invert().invert())
    }

    @Test
    fun combineWithAppliesBothInTurn() {
        val other = Mutations(NucleotideSequence.ALPHABET, del(0, 3), sub(4, 1, 0), ins(6, 2))
        assertEquals(other.mutate(mutations.mutate(seq)), mutations.combineWith(other).mutate(seq))
        assertEquals(0, mutations.combineWith(mutations.invert()).size())
    }

    @Test
    fun encodeWritesTypeLettersAndPositions() {
        assertEquals("I0T,SC1G,DG2,I4G,DC5", mutations.encode(","))
        assertEquals("SC2GDG3", Mutations(NucleotideSequence.ALPHABET, sub(1, 2, 1), del(2, 1)).move(1).encode())
    }
}
