package com.fentatro.core.sequence

import kotlin.test.Test
import kotlin.test.assertEquals

class AminoAcidSequenceTest {
    private val nt = NucleotideSequence("ATGGCCTAAGGT")

    @Test
    fun translateInEachFrame() {
        // ATG GCC TAA GGT
        val frame0 = AminoAcidSequence.translate(nt, 0)
        assertEquals("MA*G", frame0.toString())
        assertEquals(1, frame0.numberOfStops())
        // TGG CCT AAG (GT dropped)
        assertEquals("WPK", AminoAcidSequence.translate(nt, 1).toString())
        // GGC CTA AGG (T dropped)
        assertEquals("GLR", AminoAcidSequence.translate(nt, 2).toString())
        // codon wildcards: GCN is always A, TRA is always a stop, NNN is anything
        assertEquals("A*X", AminoAcidSequence.translate(NucleotideSequence("GCNTRANNN"), 0).toString())
    }

    @Test
    fun translateWithParameters() {
        // frame anchored at the right end: C | ATG GCC TAA
        val fromRight = TranslationParameters.fromRight(0)
        assertEquals("MA*", AminoAcidSequence.translate(NucleotideSequence("CATGGCCTAA"), fromRight).toString())
        // both ends anchored: ATG GC TAA -> incomplete codon in the centre
        val centre = TranslationParameters.withIncompleteCodonInTheCenter(0, 0)
        assertEquals("M_*", AminoAcidSequence.translate(NucleotideSequence("ATGGCTAA"), centre).toString())
        val position = AminoAcidSequence.convertNtPositionToAA(4, 8, centre)!!
        assertEquals(1, position.aminoAcidPosition)
        assertEquals(1, position.positionInTriplet)
        assertEquals(listOf(0, 3, 5, 8), AminoAcidSequence.triplets(8, centre).map { it.lower } + 8)
    }
}
