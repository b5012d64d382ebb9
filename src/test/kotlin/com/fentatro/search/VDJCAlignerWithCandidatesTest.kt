package com.fentatro.search

import com.fentatro.core.PairedEndReadsLayout
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.alignment.kaligner1.KAlignerParameters
import com.fentatro.core.merger.MergerParameters
import com.fentatro.core.merger.QualityMergingAlgorithm
import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.vdjaligners.KGeneAlignmentParameters
import com.fentatro.valrevo.vdjaligners.VDJCAlignerParameters
import com.fentatro.valrevo.vdjaligners.VDJCLibraryStructure
import com.fentatro.valrevo.vdjaligners.VJAlignmentOrder
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.GeneVariantName
import io.lorvivel.core.ReferencePoint
import io.lorvivel.dto.BaseSequence
import io.lorvivel.dto.VDJCGeneData
import io.lorvivel.dto.VDJCLibraryData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class VDJCAlignerWithCandidatesTest {
    // V: FR3Begin 0, CDR3Begin 51, VEnd 62; J: JBegin 0, CDR3End 17, FR4End 48
    private val v = "CAGGTGCAGCTGGTGGAGTCTGGGGGAGGCTTGGTCAAGCCTGGATACTACTGTGCGAGAGA"
    private val j = "ACTACTTTGACTACTGGGGCCAGGGAACCCTGGTCACCGTCTCCTCAG"

    private val merger = MergerParameters(
        QualityMergingAlgorithm.SumMax, PairedEndReadsLayout.Opposite, 10, 100, 50, 0.9,
        MergerParameters.IdentityType.Unweighted
    )

    private fun gene(name: String, type: GeneType, sequence: String, points: Map<ReferencePoint, Long>) =
        VDJCGeneData(GeneVariantName(name), type, chains = Chains(setOf("IGH")), baseSequence = BaseSequence(sequence), anchorPoints = points)

    private fun aligner(): VDJCAlignerWithCandidates {
        val library = PathResolver(null).createLibrary(
            null, "test", VDJCLibraryData(
                9606, genes = listOf(
                    gene("IGHV1*01", GeneType.Variable, v, mapOf(ReferencePoint.FR3Begin to 0L, ReferencePoint.CDR3Begin to 51L, ReferencePoint.VEnd to 62L)),
                    gene("IGHJ1*01", GeneType.Joining, j, mapOf(ReferencePoint.JBegin to 0L, ReferencePoint.CDR3End to 17L, ReferencePoint.FR4End to 48L))
                )
            )
        )
        val scoring = LinearGapAlignmentScoring(NucleotideSequence.ALPHABET, 5, -4, -10)
        fun geneParameters(feature: GeneFeature, floatingLeft: Boolean, floatingRight: Boolean) = KGeneAlignmentParameters(
            feature, KAlignerParameters(scoring, floatingLeft, floatingRight, 0, 0f, 3), 40, 0.8f, 3, 0, null, null
        )
        val parameters = VDJCAlignerParameters(
            geneParameters(GeneFeature(ReferencePoint.FR3Begin, ReferencePoint.VEnd), true, false), null,
            geneParameters(GeneFeature.JRegion, false, true), null, VJAlignmentOrder.VThenJ, false, false, 100f,
            PairedEndReadsLayout.Opposite, merger, false, false, false, false, false, VDJCLibraryStructure.Unknown,
            5, 120, 3, 0, 0
        )
        return VDJCAlignerWithCandidates(parameters).apply { library.allGenes().sortedBy { it.geneType }.forEach { addGene(it) } }
    }

    @Test
    fun `a read of V, an insert and J hits both genes, in either orientation`() {
        val read = NSequenceWithQuality(v.substring(10) + "CCCTAT" + j)
        for (r in listOf(read, read.reverseComplement)) {
            val result = aligner().align(NSQTuple(arrayOf(r)))!!
            val vHit = result.getBestHit(GeneType.Variable)!!
            val jHit = result.getBestHit(GeneType.Joining)!!
            assertEquals("IGHV1*01", vHit.gene.name.name)
            assertEquals("IGHJ1*01", jHit.gene.name.name)
            // the target is the read in V-to-J orientation: CDR3 from 41 (51 - 10) to 75 (52 + 6 + 17)
            assertEquals(41, vHit.getPosition(0, ReferencePoint.CDR3Begin))
            assertEquals(75, jHit.getPosition(0, ReferencePoint.CDR3End))
        }
    }

    @Test
    fun `mates merge by overlap only with R2 brought onto R1's strand by the layout`() {
        val molecule = v + j
        val r1 = NSequenceWithQuality(molecule.substring(0, 40))
        val r2 = NSequenceWithQuality(molecule.substring(25, 70)).reverseComplement
        val merged = ReadMerger(merger).merge(NSQTuple(arrayOf(r1, r2)))
        assertEquals(25, merged.offset)
        assertEquals(NucleotideSequence(molecule.substring(0, 70)), merged.overlappedSequence.sequence)
        val collinear = merger.copy(partsLayout = PairedEndReadsLayout.CollinearDirect)
        assertFalse(ReadMerger(collinear).merge(NSQTuple(arrayOf(r1, r2))).isSuccessful())
    }
}
