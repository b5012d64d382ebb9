package com.fentatro.search

import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.alleles.CommandFindAllelesParams
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.tag.TagCount
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneType
import io.lorvivel.core.GeneVariantName
import io.lorvivel.dto.AlleleInfo
import io.lorvivel.dto.BaseSequence
import io.lorvivel.dto.VDJCGeneData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AlleleDeducerTest {
    private val reference = NucleotideSequence("ACGTACGTACGTACGTACGT")
    private val alphabet = NucleotideSequence.ALPHABET
    private val mutated = Mutations(
        alphabet, MutationCodes.substitution(4, alphabet.symbolToCode('A'), alphabet.symbolToCode('G'))
    )
    private val base = VDJCGeneData(GeneVariantName("IGHV1-1*01"), GeneType.Variable, baseSequence = BaseSequence(reference.toString()))
    private val allele = base.copy(
        name = GeneVariantName("IGHV1-1*02"),
        alleleInfo = AlleleInfo(mutated, GeneFeatures(listOf(GeneFeature.VRegion)), emptyMap())
    )

    private fun params(naiveOnDirect: Int) = CommandFindAllelesParams.AlleleMutationsSearchParameters(
        CommandFindAllelesParams.DiversityThresholds(0.1, 0.2, 0.5),
        minCountOfNaiveClonesToAddAllele = 1,
        minCountOfNaiveClonesToAddAlleleOnDirectAligning = naiveOnDirect,
        minRelativePenaltyBetweenAllelesForCloneAlign = 0.5,
        topByScore = 0.2,
        coefficientForNaiveClonesInScore = 1.0
    )

    private fun clone(mutations: Mutations<NucleotideSequence>, naive: Boolean, cdr3Length: Int) = CloneMutationGroups(
        Clone(emptyArray(), emptyMap(), TagCount.EMPTY, 1.0, cdr3Length, null),
        mutations, naive,
        CloneMutationGroups.ClusterIdentity(cdr3Length, GeneVariantName("IGHJ4*01"))
    )

    private fun deducer(naiveOnDirect: Int) =
        AlleleDeducer(LinearGapAlignmentScoring.getNucleotideBLASTScoring(), reference, params(naiveOnDirect), 10)

    @Test
    fun knownAlleleNeedsAsManyDistinctIdentitiesAsTheDiversityShare() {
        // 10 possible identities at 0.2 give 2: one distinct CDR3 length is not enough, two are;
        // clones repeating an identity add nothing
        val one = listOf(clone(mutated, true, 30), clone(mutated, false, 30))
        assertNull(deducer(1).findExistingAllele(one, listOf(base, allele)))
        val two = one + clone(mutated, false, 33)
        assertEquals(allele, deducer(1).findExistingAllele(two, listOf(base, allele)))
    }

    @Test
    fun knownAlleleNeedsEnoughNaiveClones() {
        val clones = listOf(clone(mutated, true, 30), clone(mutated, false, 33), clone(mutated, false, 36))
        assertEquals(allele, deducer(1).findExistingAllele(clones, listOf(base, allele)))
        assertNull(deducer(2).findExistingAllele(clones, listOf(base, allele)))
    }
}
