/*
 * Rebuilds an indexed clone with new per-gene-type hits through the scorer's hit searcher. Its
 * targets, count, tags, id and group are copied unchanged, and the index stays alongside.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.GeneAndScore
import io.lorvivel.core.GeneType
import java.util.EnumMap

class CloneFeatureMapper(private val mapper: AlleleHitScorer) : Processor<Any, Any> {
    override fun process(it: Any): Any {
        val pair = it as Pair<Long, Pair<Clone, EnumMap<GeneType, MutableList<GeneAndScore>>>>
        val (index, pair2) = pair
        val (clone, hits) = pair2
        return index to mapper.hitSearcher.buildClone(clone.targets, clone.count,
            hits, clone.tags, clone.id, clone.group)
    }
}
