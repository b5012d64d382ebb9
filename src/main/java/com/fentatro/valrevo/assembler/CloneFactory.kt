package com.fentatro.valrevo.assembler

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.AlleleScoring
import com.fentatro.search.Alignment
import com.fentatro.search.RecordCollection
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.GeneAndScore
import com.fentatro.valrevo.basictypes.VDJCHit
import com.fentatro.valrevo.basictypes.tag.TagCount
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGene
import java.util.EnumMap

/**
 * Builds clones from their target sequences and chosen genes: each gene of [genes] is aligned, in
 * its feature of [featuresToAlign], to every target; target i holds assembling feature
 * [assemblingFeatures] i.
 */
class CloneFactory(
    val parameters: CloneFactoryParameters,
    private val assemblingFeatures: Array<GeneFeature>,
    genes: Collection<VDJCGene>,
    private val featuresToAlign: Map<GeneType, GeneFeature>
) {
    private val genesByName = genes.associateBy { it.name }

    /**
     * A clone with hits for the genes of [hits]: V, J and C keep their best [CloneFactoryParameters.getMaxHits]
     * genes and are aligned to the targets; D genes come without alignments, as the parameters hold no
     * D scoring.
     */
    fun buildClone(
        targets: Array<NSequenceWithQuality>,
        count: Double,
        hits: EnumMap<GeneType, MutableList<GeneAndScore>>,
        tags: TagCount,
        id: Int,
        group: Int?
    ): Clone {
        val cloneHits = EnumMap<GeneType, Array<VDJCHit>>(GeneType::class.java)
        for ((type, genes) in hits) {
            val kept = genes.sorted().let { if (type == GeneType.Diversity) it else it.take(parameters.getMaxHits(type)) }
            val feature = featuresToAlign[type] ?: AlleleScoring.defaultFeature(type)
            cloneHits[type] = kept.map { geneAndScore ->
                val gene = genesByName[geneAndScore.geneId.geneName]
                    ?: throw IllegalArgumentException("Gene ${geneAndScore.geneId} is not among the clone genes")
                VDJCHit(gene, alignments(type, gene, feature, targets), feature)
            }.toTypedArray()
        }
        val features = if (assemblingFeatures.size == targets.size) assemblingFeatures.indices.associate { assemblingFeatures[it] to targets[it] }
        else emptyMap()
        return Clone(targets, cloneHits, tags, count, id, group, features)
    }

    /** The gene's alignment to each target, null for a target it does not align to with a positive score. */
    private fun alignments(
        type: GeneType,
        gene: VDJCGene,
        feature: GeneFeature,
        targets: Array<NSequenceWithQuality>
    ): Array<Alignment<NucleotideSequence>?> {
        val reference = gene.getFeature(feature)
        if (type == GeneType.Diversity || reference == null) return arrayOfNulls(targets.size)
        val scoring = parameters.getVJCParameters(type).scoring
        val cache = RecordCollection.IntBufferCache()
        return Array(targets.size) { AlleleScoring.alignToTarget(scoring, reference, targets[it].sequence, cache) }
    }
}
