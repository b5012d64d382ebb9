package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BitapMatcherTest {
    private fun hits(motif: String, target: String, substitutions: Int, from: Int = 0, to: Int = target.length): List<Triple<Int, Double, Double>> {
        val m = Motif2.create(NucleotideSequence.ALPHABET, motif)
        val seq = NucleotideSequence(target)
        val h = ScoredBitapMatcher(m.sequenceMotif.toBitapPattern(m.bitapParameter).substitutionOnlyMatcherFirst(substitutions, seq, from, to))
        val result = mutableListOf<Triple<Int, Double, Double>>()
        while (true) {
            val p = h.findNext()
            if (p == -1) return result
            result += Triple(p, h.bitScore, h.bitScoreCost)
        }
    }

    @Test
    fun findsHitsWithSubstitutionsWildcardsAndWindow() {
        // exact hit: 2 bits a nucleotide
        assertEquals(listOf(Triple(2, 8.0, 0.0)), hits("ACGT", "TTACGTTT", 0))
        // one substitution costs the 2 bits of the position; hits come by start position
        assertEquals(listOf(Triple(0, 6.0, 2.0), Triple(4, 8.0, 0.0)), hits("ACGT", "ACCTACGT", 1))
        // N carries no bits and matches anything; R (A/G) carries 1 bit
        assertEquals(listOf(Triple(1, 5.0, 0.0)), hits("ANRT", "CAGGTC", 0))
        // hits must lie entirely inside [from, to)
        assertEquals(emptyList<Triple<Int, Double, Double>>(), hits("ACGT", "TTACGTTT", 0, 3, 8))
        assertEquals(listOf(Triple(0, 8.0, 0.0)), hits("ACGT", "ACGTACGT", 0, 0, 7))
    }
}
