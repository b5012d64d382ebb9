package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.TranslationParameters
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.VDJCHit
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.ReferencePoint
import io.lorvivel.core.VDJCGene

/**
 * A clone as the feature columns read it: features are its assembled sequences, germline and
 * positions come from its best hits. Features are translated from their first base.
 */
class CloneRecord(val clone: Clone) : FeatureRecord {
    override val sequences: List<NSequenceWithQuality> get() = clone.targets.toList()

    override fun genesOf(type: GeneType): List<VDJCGene> = clone.getHits(type).map { it.gene }

    /** A clone keeps tag counts, not one value per tag. */
    override val ranks: TagRanks = TagRanks { null }

    override fun bestHit(type: GeneType): VDJCHit? = clone.getBestHit(type)

    override fun sequenceWithQuality(feature: GeneFeature): NSequenceWithQuality? = clone.getFeature(feature)

    override fun aminoAcids(feature: GeneFeature): AminoAcidSequence? =
        sequence(feature)?.let { AminoAcidSequence.translate(it, 0) }

    override fun germline(feature: GeneFeature): NucleotideSequence? {
        val type = feature.geneType ?: return null
        return clone.getBestHit(type)?.gene?.getFeature(feature)
    }

    /** The assembled sequence as one upper-case part. */
    override fun annotation(feature: GeneFeature): FeatureAnnotation? =
        sequence(feature)?.let { FeatureAnnotation.Builder(feature).apply { add(it, false) }.build() }

    override fun isCovered(feature: GeneFeature): Boolean = clone.hasFeature(feature) || clone.coversFeature(feature)

    /** Clones hold whole assembled features. */
    override fun isPartial(feature: GeneFeature): Boolean = false

    override fun positionOf(point: ReferencePoint, fromStart: Boolean): Int? {
        val position = clone.getBestHit(point.geneType)?.getPosition(0, point)?.takeIf { it >= 0 } ?: return null
        return if (fromStart) position else clone.targets[0].sequence.size() - position
    }

    override fun positionOf(feature: GeneFeature, point: ReferencePoint): Int? {
        val begin = positionOf(feature.firstPoint, true) ?: return null
        val position = positionOf(point, true) ?: return null
        return position - begin
    }

    override fun clonotypeCount(): Int = 1

    override fun hasTranslationMark(feature: GeneFeature): Boolean? {
        val nt = sequence(feature) ?: return null
        return nt.size() % 3 != 0 || AminoAcidSequence.translate(nt, 0).numberOfStops() > 0
    }

    override fun isTranslated(feature: GeneFeature): Boolean? = hasTranslationMark(feature)?.not()

    /**
     * Substitutions of [output] against its germline (only when both have one length), translated
     * from the first base of [output].
     */
    override fun mutationsBetween(coding: GeneFeature, output: GeneFeature): MutationsResult? {
        val observed = sequence(output) ?: return null
        val germline = germline(output) ?: return null
        if (observed.size() != germline.size()) return null
        return MutationsResult(germline, { TranslationParameters.fromLeft(0) }, Range(0, germline.size()),
            substitutions(germline, observed))
    }

    private fun <S : Sequence<S>> substitutions(from: S, to: S): Mutations<S> =
        Mutations(from.alphabet, *(0 until from.size())
            .filter { from.codeAt(it) != to.codeAt(it) }
            .map { MutationCodes.substitution(it, from.codeAt(it), to.codeAt(it)) }
            .toIntArray())
}
