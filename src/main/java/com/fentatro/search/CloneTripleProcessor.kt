/*
 * Turns an indexed clone into the triple used for allele statistics. Diversity and Constant hits
 * are copied with their original scores, under ids in the scorer's library. Each type in
 * GeneType.VJ_REFERENCE gets hits filtered by filterHitsByScore against typeMap, and these are
 * stored in the hit map as normalized scores. The raw score entries travel in the triple beside
 * the clone and the map, and the index stays attached.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.GeneAndScore
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGeneId
import java.util.EnumMap

class CloneTripleProcessor(private val source: AlleleHitScorer, private val typeMap: Map<*, *>) : Processor<Any, Any> {
    override fun process(it: Any): Any {
        val pair = it as Pair<Long, Clone>
        val (index, clone) = pair
        val hitMap: EnumMap<GeneType, MutableList<GeneAndScore>> = EnumMap(GeneType::class.java)
        for (type in arrayOf(GeneType.Diversity, GeneType.Constant)) {
            hitMap[type] = clone.getHits(type).map {
                GeneAndScore(VDJCGeneId(source.library.libraryId(), it.gene.name), it.score)
            }.toMutableList()
        }

        val filteredHits: List<Pair<GeneType, MutableMap<VDJCGeneId, AlleleScoring.ScoreEntry>>> =
            GeneType.VJ_REFERENCE.map { type1: GeneType ->
                type1 to source.filterHitsByScore(clone, type1, typeMap)
            }
        for ((type1, filteredHits1: MutableMap<VDJCGeneId, AlleleScoring.ScoreEntry>) in filteredHits) {
            val normalizedFilteredScores: MutableList<GeneAndScore> = filteredHits1.map { entry ->
                GeneAndScore(
                    entry.key,
                    entry.value.normalizedScore()
                )
            }.toMutableList()
            hitMap[type1] = normalizedFilteredScores
        }
        return index to Triple(clone, hitMap, filteredHits)
    }
}
