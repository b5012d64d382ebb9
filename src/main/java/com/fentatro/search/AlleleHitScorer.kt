/*
 * Rescores a clone's hits of one gene type against the alleles found by an allele search, keeping
 * the best score per allele gene and dropping weak ones, and sums how much those rescored hits
 * beat the clone's own best hits. The scorer holds the gene library, the allele results keyed by
 * gene variant name, a CloneFactory whose parameters supply the relative minimum score, and an
 * AlignmentScore built from the V and J scoring parameters.
 */
package com.fentatro.search

import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.valrevo.alleles.FindAllelesReport
import com.fentatro.valrevo.assembler.CloneFactoryParameters
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.GeneAndScore
import com.fentatro.valrevo.util.VJPair
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneType
import io.lorvivel.core.GeneVariantName
import io.lorvivel.core.VDJCGeneId
import java.util.concurrent.atomic.LongAdder

class AlleleHitScorer(
    val library: GeneLibrary,
    private val alleleResults: Map<GeneVariantName, List<AlleleSearchResult>>,
    features: GeneFeatures,
    val hitLimit: Int,
    parameters: CloneFactoryParameters,
    map: Map<GeneType, GeneFeature>
) {
    val hitSearcher = com.fentatro.valrevo.assembler.CloneFactory(
        parameters,
        features.features.toTypedArray(),
        library.primaryGenes(),
        map
    )

    private val vjAligner = AlignmentScore(
        library, VJPair(
            parameters.getVJCParameters(GeneType.Variable).scoring,
            parameters.getVJCParameters(GeneType.Joining).scoring
        )
    )

    companion object {
        // On a tie maxByOrNull returns the first element, so merge keeps the entry already in the
        // map.
        private fun higherScoring(a1: AlignmentScore.ScoreEntry, a2: AlignmentScore.ScoreEntry) =
            listOf(a1, a2).maxByOrNull { it.value }!!

        // The id is ignored; the parameter only makes the function fit computeIfAbsent.
        private fun newCounter(id: VDJCGeneId) = LongAdder()

        fun filterHitsByScore(
            self: AlleleHitScorer,
            clone: Clone, gt: GeneType,
            reasonCounters: MutableMap<VDJCGeneId, LongAdder>,
        ): Map<VDJCGeneId, AlignmentScore.ScoreEntry> {
            val maybeBestScoringId = HashMap<VDJCGeneId, AlignmentScore.ScoreEntry>()
            clone.getHits(gt).forEach { originalHit ->
                val gv = AlleleSearcher.geneVariantName(originalHit.gene.data)
                val results = self.alleleResults[gv]
                // A hit whose variant has no allele results adds no entries.
                if (results != null) {
                    results.forEach { alleleSearchResult ->
                        val newGeneId = self.library.getGene(alleleSearchResult.gene.name).id
                        val alignmentScore = self.vjAligner.score(clone, alleleSearchResult, originalHit)
                        // Several original hits can map to the same allele gene; merge keeps only
                        // the highest score for each id.
                        maybeBestScoringId.merge(newGeneId, alignmentScore, ::higherScoring)
                    }
                }
            }

            // This throws IllegalStateException when no hit had any allele results.
            if (maybeBestScoringId.isEmpty())
                error("All hits were filtered out: ${clone.getHits(gt).map { it.gene.name }}")

            val bestSeen = maybeBestScoringId.values.maxOf { it.value }
            // A non-positive best would make a relative threshold meaningless, so the minimum
            // score is used and every entry survives, and the event is counted under the clone's
            // best-hit gene id. Otherwise, with a best of 200 and a relative minimum of 0.8, the
            // cutoff is 160 and an entry of 150 is dropped.
            val minScore = if (bestSeen <= 0) {
                reasonCounters.computeIfAbsent(clone.getBestHit(gt)!!.gene.id, ::newCounter).increment()
                maybeBestScoringId.values.minOf { it.value }
            } else bestSeen * self.hitSearcher.parameters.getRelativeMinScore(gt)

            return maybeBestScoringId.filterValues { minScore <= it.value }
        }

        fun fillScoreDelta(
            builder: FindAllelesReport.Builder,
            allBestHits: Map<GeneType, List<GeneAndScore>>,
            clone: Clone,
        ) {
            // The sum runs over each type in VJ_REFERENCE, for example a V best of 300 against a
            // clone V best hit of 280 adds 20; a missing type throws on the non-null assertion.
            builder.scoreDelta(
                GeneType.VJ_REFERENCE.fold(0f) { acc, gt ->
                    acc + (allBestHits[gt]!!.maxOf { it.score } - clone.getBestHit(gt)!!.score)
                }
            )
        }
    }
}
