package com.fentatro.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.sequence.NucleotideSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SequenceAlignerTest {
    @Test
    fun affineGlobalAlignmentTurnsFirstSequenceIntoSecondAndPrefersOneLongGap() {
        val scoring = AffineGapAlignmentScoring.getNucleotideBLASTScoring(-10, -1)
        val a = NucleotideSequence("ACGTACGTTTTGCATGCA")
        val b = NucleotideSequence("ACGTACGTGCATGCA")
        val alignment = SequenceAligner.align(scoring, a, b)
        assertEquals(b, alignment.mutations.mutate(a))
        // one gap of three: 15 matches (75) + open -10 + 2 extensions -2
        assertEquals(63f, alignment.score)
        assertEquals(3, alignment.mutations.size())
        val c = NucleotideSequence("ACGAACGTTTTGCATGCA")
        assertEquals(c, SequenceAligner.align(scoring, a, c).mutations.mutate(a))
    }
}
