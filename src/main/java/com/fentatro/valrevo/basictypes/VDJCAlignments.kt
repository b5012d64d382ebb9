package com.fentatro.valrevo.basictypes

import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.search.Alignment
import com.fentatro.search.FeatureRecord
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.basictypes.tag.TagCount
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGene

/**
 * The alignments of one read (pair): the gene [hits] of each gene type on the alignment
 * [targets] (the reads, or one merged read), where the targets came from ([history]) and, when
 * kept, the [originalReads]. A record may instead just hold the sequence of each gene feature it
 * covers.
 */
class VDJCAlignments(
    val alignmentsIndex: Long,
    val hits: Map<GeneType, Array<VDJCHit>>,
    val tagCount: TagCount,
    /** The alignment targets. */
    val targets: Array<NSequenceWithQuality>,
    val history: Array<SequenceHistory>,
    val originalReads: Array<out NSQTuple?>?,
    val mappingType: Byte,
    val cloneIndex: Long,
    val annotations: Map<String, String>?,
    private val features: Map<GeneFeature, NSequenceWithQuality> = emptyMap()
) {
    /** A record holding only the sequence of each covered feature. */
    constructor(features: Map<GeneFeature, NSequenceWithQuality>) :
            this(-1, emptyMap(), TagCount.EMPTY, emptyArray(), emptyArray(), null, 0, -1, null, features)

    /** A new record of an aligner (no index, not mapped to a clone). */
    constructor(
        hits: Map<GeneType, Array<VDJCHit>>,
        tagCount: TagCount,
        targets: Array<NSequenceWithQuality>,
        history: Array<SequenceHistory>,
        originalReads: Array<out NSQTuple?>?
    ) : this(-1, hits, tagCount, targets, history, originalReads, 0, -1, null)

    /** Per target, which reference points its hits place on it. */
    val partitionedTargets: List<FeatureRecord.PartitionedTarget>
        get() = targets.indices.map { FeatureRecord.PartitionedTarget(FeatureRecord.TargetPartitioning(::getBestHit, it)) }

    /** The top hit of the gene type, or null. */
    fun getBestHit(type: GeneType): VDJCHit? = hits[type]?.firstOrNull()

    /** The gene of the top hit of the type, or null. */
    fun getBestGene(type: GeneType): VDJCGene? = getBestHit(type)?.gene

    /**
     * The sequence of the feature in this record: the one stored, or the part of the first target
     * that the top hit of the feature's gene type aligns to the whole feature; null if none does.
     */
    fun getFeature(feature: GeneFeature): NSequenceWithQuality? {
        features[feature]?.let { return it }
        val hit = getBestHit(feature.geneType ?: return null) ?: return null
        val points = hit.gene.referencePoints
        val from = points.getRelativePosition(hit.feature, feature.firstPoint)
        val to = points.getRelativePosition(hit.feature, feature.lastPoint)
        if (from < 0 || to < from) return null
        for (i in targets.indices) {
            val alignment: Alignment<NucleotideSequence> = hit.alignments[i] ?: continue
            if (from < alignment.sequence1Range.lower || to > alignment.sequence1Range.upper) continue
            val range = alignment.convertToSeq2Range(com.fentatro.core.Range(from, to)) ?: continue
            return targets[i].getRange(range)
        }
        return null
    }

    /** The same record with another history and original reads. */
    fun withHistory(history: Array<SequenceHistory>, originalReads: Array<out NSQTuple?>?) =
        VDJCAlignments(alignmentsIndex, hits, tagCount, targets, history, originalReads, mappingType, cloneIndex, annotations, features)

    /**
     * The same record without the alignments on target [targetIndex] of the [type] hits; hits left
     * with no alignment are dropped.
     */
    fun withoutTargetAlignments(type: GeneType, targetIndex: Int): VDJCAlignments {
        val newHits = HashMap(hits)
        val typeHits = hits[type] ?: return this
        newHits[type] = typeHits.map { hit ->
            @Suppress("UNCHECKED_CAST")
            val als = hit.alignments.clone() as Array<Alignment<NucleotideSequence>?>
            als[targetIndex] = null
            VDJCHit(hit.gene, als, hit.feature)
        }.filter { hit -> hit.alignments.any { it != null } }.sorted().toTypedArray()
        return VDJCAlignments(alignmentsIndex, newHits, tagCount, targets, history, originalReads, mappingType, cloneIndex, annotations, features)
    }
}
