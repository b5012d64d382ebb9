package com.fentatro.mitool.cli.repertoire

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.Variant
import com.fentatro.mitool.repertoire.qc.RepertoireQc
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RepertoireQcRulesTest {
    private fun variant(key: String, reads: Long, exceeded: Boolean = false) = Variant(
        key, "p1", NSequenceWithQuality("ACGT"), Mutations(NucleotideSequence.ALPHABET), reads, null,
        aaMutationsExceeded = exceeded
    )

    private fun aa(key: String, ntCount: Int) =
        AaVariant(key, "p1", AminoAcidSequence("TY"), Mutations(AminoAcidSequence.ALPHABET), ntCount)

    @Test
    fun withoutReportOrAssignmentTaggedVariantsAreCountedAndBucketsAreAbsent() {
        val qc = RepertoireQc.buildReport(
            listOf(variant("v1", 30, exceeded = true), variant("v2", 10)),
            listOf(aa("a2", 2), aa("a1", 1), aa("a3", 1)),
            null
        )
        assertEquals(1L, qc.aaMutationsExceededVariants)
        assertEquals(30L, qc.aaMutationsExceededReads)
        // kept variants: the fraction is over the surviving reads only
        assertEquals(0.75, qc.aaMutationsExceededReadFraction)
        assertFalse(qc.aaMutationsExceededDropped)
        assertFalse(qc.hasUmi)
        assertFalse(qc.assignmentRun)
        assertNull(qc.assignment)
        assertNull(qc.novelVariants)
        assertEquals(listOf(1 to 2, 2 to 1), qc.synonymousReplicateHistogram.toList())
    }

    @Test
    fun noReadsGiveZeroFractions() {
        val qc = RepertoireQc.buildReport(emptyList(), emptyList(), null)
        assertEquals(0.0, qc.frameShiftReadFraction)
        assertEquals(0.0, qc.aaMutationsExceededReadFraction)
    }
}
