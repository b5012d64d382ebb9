package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.tag.TagCount
import com.fentatro.valrevo.trees.CloneWithDatasetId
import com.fentatro.valrevo.trees.CloneWrapper
import com.fentatro.valrevo.trees.VJBase
import com.fentatro.valrevo.util.VJPair
import io.lorvivel.core.GeneVariantName
import io.lorvivel.core.VDJCGeneId
import io.lorvivel.core.VDJCLibraryId
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CloseDistanceRuleTest {
    private val library = VDJCLibraryId("lib", 9606)
    private val base = VJBase(VJPair(VDJCGeneId(library, GeneVariantName("TRBV1*00")), VDJCGeneId(library, GeneVariantName("TRBJ1*00"))), 10)

    /** V aligned over gene 0..10 and J over gene 0..10 of a 20-letter clone, no mutations. */
    private fun region(id: Int, sequence: String): CloneRegion {
        val noMutations = Mutations(NucleotideSequence.ALPHABET)
        val info = CloneData.CloneInfo(
            NucleotideSequence(sequence),
            VJPair(noMutations to Range(0, 10), noMutations to Range(0, 10)),
            id, 1.0
        )
        val clone = Clone(emptyArray(), emptyMap(), TagCount.EMPTY, 1.0, id, null)
        return CloneRegion(info, CloneWrapper(listOf(CloneWithDatasetId(clone, 0)), base, listOf(base)))
    }

    private val hamming = SequenceDistance { a, b -> (0 until a.size()).count { a.codeAt(it) != b.codeAt(it) }.toDouble() }

    @Test
    fun distanceIsTakenBetweenTheCutPointsAndMayEqualTheThreshold() {
        // cut at V 4 and J 6: J letters from 6 on are cut from the end, so letters 4 until 16 are compared
        val cut = VJPair(4, 6)
        val rule = CloseDistanceRule(hamming, 2.0)
        val first = region(1, "AAAAAAAAAAAAAAAAAAAA")
        // two differences inside, many outside the cut part
        assertTrue(rule.accepts(first, region(2, "CCCCAACAACAAAAAACCCC"), cut))
        // three differences inside, two of them in the J part
        assertFalse(rule.accepts(first, region(3, "AAAAAACAAAAAAACCAAAA"), cut))
    }
}
