/*
 * Expands one filtered clone into one result for each distinct gene name whose hit ties the best
 * hit's score for the configured gene type. The results are returned as an output port so that a
 * downstream stage can flatten them.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import cc.redberry.pipe.util.asOutputPort
import com.fentatro.valrevo.alleles.CloneAndFilterResult
import com.fentatro.valrevo.alleles.CloneAndFilterResultWithBaseGene
import io.lorvivel.core.GeneType

class CloneSplitProcessor(
    private val geneType: GeneType
) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        val split = input as CloneAndFilterResult
        val clone = split.clone
        val passedFilter = split.passedFilter
        // The !! throws NullPointerException for a clone that has no hit of this gene type.
        val hit = clone.getBestHit(geneType)!!
        val all = clone.getHits(geneType)
        // one result per distinct gene among the hits that score as high as the best hit
        val mapped = all.filter { it.score == hit.score }.map { it.gene.data }.map { AlleleSearcher.toName(it) }.distinct()
        return mapped.map { CloneAndFilterResultWithBaseGene(clone, passedFilter, it) }.asOutputPort()
    }
}
