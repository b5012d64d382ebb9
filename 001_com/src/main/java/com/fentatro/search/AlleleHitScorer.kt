package com.fentatro.search

import com.fentatro.mitool.pattern.search.ReadVariantReport
import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.valrevo.alleles.FindAllelesReport
import com.fentatro.valrevo.assembler.CloneFactoryParameters
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.GeneAndScore
import com.fentatro.valrevo.util.VJPair
import com.fentatro.util.FormatUtils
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
    val hitSearcher = HitSearcher(
        parameters,
        features.features.toTypedArray(),
        library.primaryGenes,
        map
    )

    private val vjAligner = AlignmentScore(
        library, VJPair(
            parameters.getVJCParameters(GeneType.Variable).scoring,
            parameters.getVJCParameters(GeneType.Joining).scoring
        )
    )

    companion object {
        fun mergeCounts(map1: Map<Int, Long>, map2: Map<Int, Long>): Map<Int, Long> {
            // A key missing from one map counts as zero. For example, {1:2} and {1:3, 2:1} give
            // {1:5, 2:1}.
            return (map1.keys + map2.keys).associateWith { (map1[it] ?: 0) + (map2[it] ?: 0) }
        }

        fun <K> mergeNestedCounts(
            map1: Map<K, Map<Int, Long>>,
            map2: Map<K, Map<Int, Long>>,
        ): Map<K, Map<Int, Long>> {
            return (map1.keys + map2.keys).associateWith {
                mergeCounts(
                    map1[it] ?: emptyMap(),
                    map2[it] ?: emptyMap()
                )
            }
        }

        fun <K, V> entriesToPairs(set: Set<Map.Entry<K, V>>) = set.map { it.key to it.value }

        fun <T : Comparable<T>> appendCountReport(
            map: Map<T, Long>,
            s: String,
            b: StringBuilder,
            e: CumulativeSelector,
        ) = b.apply {
            // A single group prints just its key with no counts. An empty map goes to the other
            // branch and prints only a newline.
            if (map.size == 1) {
                append(" ${map.entries.first().key}\n")
            } else {
                append('\n')
                val total = map.values.sum().toDouble()
                var reportedSum: Long = 0
                // Unlike the cumulative report, this running sum adds only the groups that are
                // reported.
                for ((reportedGroup, reportedPoint) in e.groupRanges(entriesToPairs(map.entries))) {
                    reportedSum += reportedPoint
                    append("$s$reportedGroup: + $reportedPoint (${FormatUtils.percent(reportedPoint, total)}) = $reportedSum (${FormatUtils.percent(reportedSum, total)})\n")
                }
            }
        }

        fun <T : Comparable<T>> formatCountReport(map: Map<T, Long>, s: String, e: CumulativeSelector) =
            appendCountReport(map, s, StringBuilder(), e)


        fun <T : Comparable<T>> appendCumulativeReport(
            map: Map<T, Long>,
            s: String,
            b: StringBuilder,
            e: CumulativeSelector,
        ) = b.apply {
            if (map.size == 1) {
                append(" ${map.entries.first().key}\n")
            } else {
                append('\n')
                val total = map.values.sum().toDouble()
                // The null seed gives the fold a previous running total to read and is removed by
                // drop(1). Totals are computed before selection, so each one covers all smaller
                // groups, selected or not. For example, counts 3 and 5 become (3, 3) and (5, 8).
                val initialValue: Pair<T?, Pair<Long, Long>> = null to Pair(0L, 0L)
                // each group carries its own count and the running total up to it
                map.entries
                    .let { entriesToPairs(it) }
                    .sortedBy { it.first }
                    .fold(listOf(initialValue)) { l, (group, v) ->
                        l + (group to Pair(v, l.last().second.second + v))
                    }
                    .drop(1)
                    .let { e.selectByWeight(it) { it.first as Long } }
                    .sortedBy { it.first }
                    .forEach { (reportedGroup, reportedPoint) ->
                        append("$s$reportedGroup: + ${reportedPoint.first} (${FormatUtils.percent(reportedPoint.first, total)}) = ${reportedPoint.second} (${FormatUtils.percent(reportedPoint.second, total)})\n")
                    }
            }
        }

        fun appendVariantReports(
            variants: List<ReadVariantReport>, s: String, b: StringBuilder,
            e: CumulativeSelector,
        ) = b.apply {
            if (variants.isEmpty()) {
                append("empty")
            } else {
                // The aggregate is printed only when there is more than one variant to combine.
                if (variants.size > 1) {
                    variants
                        .map { it.agg }
                        .reduce { acc, report -> acc + report }
                        .format(s, this, e)
                }
                e.indexAndSelect(variants) { it.sum }
                    .forEach { (variantIdx, variantReport) ->
                        if (variantReport.sum != 0L) {
                            this.append("${s}For variant $variantIdx:\n")
                            variantReport.format("$s  ", this, e)
                        }
                    }
            }
        }


        // On equal values maxByOrNull returns the first element, so the score already stored is
        // kept.
        private fun higherScoring(a1: AlignmentScore.ScoreEntry, a2: AlignmentScore.ScoreEntry) =
            listOf(a1, a2).maxByOrNull { it.value }!!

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
                if (results != null) {
                    results.forEach { alleleSearchResult ->
                        val newGeneId = self.library.getGene(alleleSearchResult.gene.name).id
                        val alignmentScore = self.vjAligner.score(clone, alleleSearchResult, originalHit)
                        // Several original hits can resolve to the same allele gene; only the
                        // highest score per gene is kept.
                        maybeBestScoringId.merge(newGeneId, alignmentScore, ::higherScoring)
                    }
                }
            }

            // This throws IllegalStateException when none of the clone's hits has allele results,
            // including when the clone has no hits of this type.
            if (maybeBestScoringId.isEmpty())
                error("All hits were filtered out: ${clone.getHits(gt).map { it.gene.name }}")

            // A non-positive best score would make the relative threshold meaningless, so every
            // candidate is kept instead and the clone's original best gene is counted in
            // reasonCounters. Otherwise, for example, best 200 with relative min score 0.8 keeps
            // candidates scoring at least 160.
            val bestSeen = maybeBestScoringId.values.maxOf { it.value }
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
            // This adds, over V and J, how far the best new allele score is above the clone's
            // original best hit score. It throws if either gene type has no entry.
            builder.scoreDelta(
                GeneType.VJ_REFERENCE.fold(0f) { acc, gt ->
                    acc + (allBestHits[gt]!!.maxOf { it.score } - clone.getBestHit(gt)!!.score)
                }
            )
        }
    }
}
