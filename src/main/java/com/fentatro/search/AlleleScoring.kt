package com.fentatro.search

import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.VDJCHit
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType

/**
 * Scores a clone against an allele: the allele's sequence of its searched feature is aligned to
 * each of the clone's target sequences, and the best of them counts.
 */
class AlleleScoring(
    private val library: GeneLibrary,
    private val scoring: (GeneType) -> LinearGapAlignmentScoring<NucleotideSequence>
) {
    /** The score of a clone against an allele, next to the score of the clone's [hit] it replaces. */
    interface ScoreEntry {
        /** Alignment score of the clone against the allele, on the scale of hit scores. */
        val score: Float

        /** Number of mutations between the clone and the allele; infinite when nothing aligned. */
        val distance: Double

        /** The clone carries the allele's sequence unchanged where they aligned. */
        val fullMatch: Boolean

        /** The hit's score moved by how much better the allele fits than the hit's gene. */
        fun normalizedScore(): Float
    }

    private class Entry(
        override val score: Float,
        override val distance: Double,
        private val hitScore: Float,
        private val hitGeneScore: Float
    ) : ScoreEntry {
        override val fullMatch: Boolean get() = distance == 0.0

        override fun normalizedScore(): Float = hitScore + (score - hitGeneScore)
    }

    fun align(clone: Clone, allele: AlleleSearchResult, hit: VDJCHit): ScoreEntry {
        val type = allele.gene.geneType
        val feature = searchedFeature(allele)
        val alleleAlignment = library.getGene(allele.gene.name).getFeature(feature)
            ?.let { alignToTargets(scoring(type), it, clone) }
        val hitAlignment = if (hit.gene.name == allele.gene.name) alleleAlignment
        else hit.gene.getFeature(feature)?.let { alignToTargets(scoring(type), it, clone) }
        return Entry(
            alleleAlignment?.score ?: 0f,
            alleleAlignment?.mutations?.size()?.toDouble() ?: Double.POSITIVE_INFINITY,
            hit.score,
            hitAlignment?.score ?: 0f
        )
    }

    companion object {
        /** The feature an allele is searched and scored in when its result names none. */
        @JvmStatic
        fun defaultFeature(geneType: GeneType): GeneFeature = when (geneType) {
            GeneType.Variable -> GeneFeature.VRegion
            GeneType.Diversity -> GeneFeature.DRegion
            GeneType.Joining -> GeneFeature.JRegion
            GeneType.Constant -> GeneFeature.CExon1
        }

        private fun searchedFeature(allele: AlleleSearchResult): GeneFeature =
            allele.features?.features?.firstOrNull { it.geneType == allele.gene.geneType }
                ?: defaultFeature(allele.gene.geneType)

        /**
         * Best alignment of [reference] to one of the clone's targets; either end of both may be left
         * out free, as a target holds only a part of the gene and more than the gene. Null when no
         * target aligns with a positive score.
         */
        @JvmStatic
        fun alignToTargets(
            scoring: LinearGapAlignmentScoring<NucleotideSequence>,
            reference: NucleotideSequence,
            clone: Clone
        ): Alignment<NucleotideSequence>? {
            val cache = RecordCollection.IntBufferCache()
            return clone.targets
                .mapNotNull { alignToTarget(scoring, reference, it.sequence, cache) }
                .maxByOrNull { it.score }
        }

        /** [reference] aligned to [target], either end of both free; null unless the score is positive. */
        @JvmStatic
        fun alignToTarget(
            scoring: LinearGapAlignmentScoring<NucleotideSequence>,
            reference: NucleotideSequence,
            target: NucleotideSequence,
            cache: RecordCollection.IntBufferCache
        ): Alignment<NucleotideSequence>? = Aligner.align(
            scoring, reference, target,
            0, reference.size(), 0, target.size(),
            reference.size(), target.size(),
            reference.size(), reference.size(), target.size(), target.size(),
            cache
        ).takeIf { it.score > 0 }
    }
}
