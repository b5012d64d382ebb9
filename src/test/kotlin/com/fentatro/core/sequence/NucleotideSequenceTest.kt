package com.fentatro.core.sequence

import com.fentatro.core.Range
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NucleotideSequenceTest {
    private val alphabet = NucleotideSequence.ALPHABET

    private fun code(symbol: Char) = alphabet.symbolToCode(symbol)

    @Test
    fun reverseComplement() {
        assertEquals(NucleotideSequence("CAGT"), NucleotideSequence("ACTG").reverseComplement)
        // wildcards map to the wildcard of the complementary bases: R (A/G) <-> Y (C/T), K <-> M, N stays
        assertEquals(NucleotideSequence("NKYMR"), NucleotideSequence("yKrmn").reverseComplement)
        val read = NSequenceWithQuality(NucleotideSequence("AACG"), SequenceQuality("!#%'"))
        assertEquals(NSequenceWithQuality(NucleotideSequence("CGTT"), SequenceQuality("'%#!")), read.reverseComplement)
        // a reversed range reads the other strand
        assertEquals(NucleotideSequence("AG"), NucleotideSequence("AACT").getRange(Range(4, 2)))
    }

    @Test
    fun wildcardMatching() {
        val r = alphabet.symbolToWildcard('R')
        assertTrue(r.matches(code('A')) && r.matches(code('G')))
        assertFalse(r.matches(code('C')) || r.matches(code('T')) || r.matches(code('Y')))
        assertTrue(r.matches(code('S'))) // S (G/C) shares G
        val n = alphabet.wildcardForAnyLetter
        assertEquals('N', n.symbol)
        assertTrue((0 until alphabet.size()).all { n.matches(it.toByte()) })
        assertEquals(r, alphabet.maskToWildcard(alphabet.codeToWildcard(code('A')).mask or alphabet.codeToWildcard(code('G')).mask))
        assertTrue(NucleotideSequence("ACNT").containsWildcards())
        assertFalse(NucleotideSequence("ACGT").containsWildcards())
    }
}
