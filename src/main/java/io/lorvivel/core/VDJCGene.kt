package io.lorvivel.core

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.GeneLibrary
import com.fentatro.search.ReferencedPartitionedSequence
import io.lorvivel.dto.VDJCGeneData

/** A reference gene of a library: its record and its sequence with anchor points. */
class VDJCGene(
    val library: GeneLibrary,
    val data: VDJCGeneData,
    private val sequence: ReferencedPartitionedSequence
) {
    val name: GeneVariantName get() = data.name

    /** The gene name of this variant (without the allele suffix). */
    val geneName: GeneName get() = name.geneName

    /** The gene family, see [GeneFamilyName]. */
    val familyName: GeneFamilyName get() = GeneFamilyName(geneName.name.substringBefore('-'))

    val geneType: GeneType get() = data.geneType

    val isFunctional: Boolean get() = data.isFunctional

    val isPrimary: Boolean get() = data.type == VDJCGeneData.Type.primary

    val chains: Chains get() = data.chains

    val referencePoints: ReferencePoints get() = sequence.referencePoints

    /** The same as [referencePoints]. */
    val partitioning: ReferencePoints get() = referencePoints

    val id: VDJCGeneId get() = VDJCGeneId(library.libraryIdNoChecksum(), name)

    /** The feature's sequence, or null when the gene lacks one of its points. */
    fun getFeature(feature: GeneFeature): NucleotideSequence? =
        if (referencePoints.getRanges(feature) == null) null else sequence.getFeature(feature)

    override fun toString() = name.name
}
