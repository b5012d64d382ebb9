/*
 * Updates allele statistics in a report builder, one clone at a time. The input triple carries the
 * clone, its per-gene-type hit map and, for each scored gene type, the allele score entries. For
 * each type, only the alleles tied at the top normalized score have their counters, CDR3 pairs and
 * scores recorded. Score deltas are then filled from the hit map, and the clone and hit map go on
 * as a pair.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.valrevo.alleles.FindAllelesReport
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.GeneAndScore
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGeneId
import java.util.EnumMap

class AlleleStatisticsProcessor(private var builder: FindAllelesReport.Builder, private var tagsInfo: TagsInfo) :
    Processor<Any, Any> {
    override fun process(input: Any): Any {
        val (clone, hitMap, scoredHits) = input as Triple<
                Clone, EnumMap<GeneType, MutableList<GeneAndScore>>,
                MutableList<Pair<GeneType, MutableMap<VDJCGeneId, AlleleScoring.ScoreEntry>>>
                >

        for ((type1, filteredHits) in scoredHits) {
            val normalizedFilteredScores: Map<VDJCGeneId, Number> = filteredHits.mapValues { it.value.normalizedScore() }
            // Ties are kept: normalized scores a=0.9, b=0.9 and c=0.5 leave a and b. An empty
            // score map makes maxBy throw.
            val maxScores = normalizedFilteredScores.entries.groupBy { it.value.toFloat() }.maxBy { it.key }.value
            val maxScoreAlleles = maxScores.map { (gene, _) -> gene.name }.toSet()

            maxScoreAlleles.forEach { builder.overallAllelesStatistics.geneStatistics(it.geneName) }

            for ((geneId, score) in filteredHits) {
                val stats = builder.overallAllelesStatistics.alleleStatistics(geneId.name)
                if (geneId.name !in maxScoreAlleles) continue
                // This is the best hit of the complementary gene type, and !! throws if the clone
                // has none. Its gene name, not the allele's, is what goes into hitsByGene.
                val hit = clone.getBestHit(GeneSelector.complementaryGeneType(type1))!!
                val scoredGene = score
                val geneName = hit.gene.name

                stats.total.increment()

                if (clone.hasFeature(GeneFeature.CDR3) || clone.coversFeature(GeneFeature.CDR3))
                    stats.cdr3Covering.increment()

                if (stats.match(clone, tagsInfo)) stats.matching.increment()
                stats.hitsByGene.add(geneName to clone.getFeatureSequence(GeneFeature.CDR3))

                if (scoredGene.fullMatch) {
                    stats.fullTotal.increment()
                    if (stats.match(clone, tagsInfo)) stats.fullMatching.increment()
                }

                if (scoredGene.score < 0) {
                    stats.negativeTotal.increment()
                    if (stats.match(clone, tagsInfo)) stats.negativeMatching.increment()
                }

                // Zero scores are left out of the score statistics.
                if (scoredGene.score != 0f) stats.scoreStatistics.addValue(scoredGene.score)
            }
        }
        AlleleHitScorer.fillScoreDelta(builder, hitMap, clone)
        return clone to hitMap
    }
}
