package com.fentatro.search

import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.export.ParametersFactory.RequestedMutationType
import com.fentatro.valrevo.export.filter
import io.lorvivel.core.GeneFeature
import com.fentatro.valrevo.basictypes.VDJCHit
import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneType
import io.lorvivel.core.ReferencePoint

/**
 * What the feature columns read from an exported clone or alignment. Null answers mean the record
 * does not cover the feature.
 */
interface FeatureRecord : TagRecord {
    /** The target sequences (one per read of a pair, or the clone's assembled parts). */
    val sequences: List<NSequenceWithQuality>

    /** The same as [sequences]. */
    val targets: List<NSequenceWithQuality> get() = sequences

    /** The top hit of the gene type, or null. */
    fun bestHit(type: GeneType): VDJCHit?

    /** Each target with the reference points the best hits place on it. */
    fun partitionedTargets(): List<PartitionedTarget> = targets.indices.map { PartitionedTarget(TargetPartitioning(::bestHit, it)) }

    /** One target with its [partitioning]. */
    class PartitionedTarget(val partitioning: TargetPartitioning)

    /** Reference points that the best hits ([bestHit] of a gene type) place on target [target]. */
    class TargetPartitioning(private val bestHit: (GeneType) -> VDJCHit?, private val target: Int) {
        fun getPosition(point: ReferencePoint): Int = bestHit(point.geneType)?.getPosition(target, point) ?: -1

        fun isAvailable(point: ReferencePoint) = getPosition(point) >= 0

        /** Whether every boundary point of the feature lies on the target. */
        fun isAvailable(feature: GeneFeature): Boolean =
            feature.regions.all { getPosition(it.begin) >= 0 && getPosition(it.end) >= 0 }
    }

    fun sequenceWithQuality(feature: GeneFeature): NSequenceWithQuality?

    fun sequence(feature: GeneFeature): NucleotideSequence? = sequenceWithQuality(feature)?.sequence

    override fun featureSequence(feature: GeneFeature): NSequenceWithQuality? = sequenceWithQuality(feature)

    /** The translated feature (in the frame of its coding gene). */
    fun aminoAcids(feature: GeneFeature): AminoAcidSequence?

    /** The germline sequence of the feature, from the best hit's gene. */
    fun germline(feature: GeneFeature): NucleotideSequence?

    fun isCovered(feature: GeneFeature): Boolean

    /** The feature's sequence split by gene, parts outside the aligned genes in lower case. */
    fun annotation(feature: GeneFeature): FeatureAnnotation?

    /** Whether only a part of the feature is covered. */
    fun isPartial(feature: GeneFeature): Boolean

    /** Position of [point] in the target, counted from its start ([fromStart]) or from its end. */
    fun positionOf(point: ReferencePoint, fromStart: Boolean): Int?

    /** Position of [point] inside the sequence of [feature]. */
    fun positionOf(feature: GeneFeature, point: ReferencePoint): Int?

    /** Number of clonotypes merged into this record (null for an alignment). */
    fun clonotypeCount(): Int?

    /** Whether the feature's translation is marked (stop codon or frame shift); null if unknown. */
    fun hasTranslationMark(feature: GeneFeature): Boolean?

    /** Whether the feature translates in frame without stops; null if it can't be told. */
    fun isTranslated(feature: GeneFeature): Boolean?

    /** Mutations of [output] against the germline, translated in the frame of [coding]. */
    fun mutationsBetween(coding: GeneFeature, output: GeneFeature): MutationsResult?
}

fun mutations(record: FeatureRecord, feature: GeneFeature): MutationsResult? =
    record.mutationsBetween(feature, feature)

fun mutationsResult(record: FeatureRecord, feature: GeneFeature): MutationsResult? =
    record.mutationsBetween(feature, feature)

fun aminoAcidSequence(record: FeatureRecord, feature: GeneFeature): AminoAcidSequence? =
    record.aminoAcids(feature)

fun germlineSequence(record: FeatureRecord, feature: GeneFeature): NucleotideSequence? =
    record.germline(feature)

/** The germline translated from its first base. */
fun germlineAminoAcidSequence(record: FeatureRecord, feature: GeneFeature): AminoAcidSequence? =
    record.germline(feature)?.let { AminoAcidSequence.translate(it, 0) }

private fun sumOrNull(features: GeneFeatures, size: (GeneFeature) -> Int?): Int? {
    var total = 0
    for (feature in features.features) total += size(feature) ?: return null
    return total
}

/** Total amino-acid length of the germline features; null if one is missing. */
fun germlineLength(record: FeatureRecord, features: GeneFeatures): Int? =
    sumOrNull(features) { germlineAminoAcidSequence(record, it)?.size() }

/** Total nucleotide length of the germline features; null if one is missing. */
fun featuresLength(record: FeatureRecord, features: GeneFeatures): Int? =
    sumOrNull(features) { record.germline(it)?.size() }

/** Total nucleotide length of the record's own features; null if one is not covered. */
fun featureLength(record: FeatureRecord, features: GeneFeatures): Int? =
    sumOrNull(features) { record.sequence(it)?.size() }

/** Number of nucleotide mutations of the [type] (all when null); null if a feature is missing. */
fun mutationCount(record: FeatureRecord, features: GeneFeatures, type: RequestedMutationType?): Int? =
    sumOrNull(features) { mutations(record, it)?.nucleotideMutations?.filter(type)?.size() }

fun countMutations(record: FeatureRecord, features: GeneFeatures, type: RequestedMutationType?): Int? =
    mutationCount(record, features, type)
