/*
 * Accepts a CloneWrapper only if it passes each check in the builder's cloneFilter, returning
 * false at the first that fails; gene sets left null are skipped.
 */
package com.fentatro.search

import cc.redberry.primitives.Filter
import com.fentatro.valrevo.trees.CloneWrapper
import com.fentatro.valrevo.trees.SHMTreeBuilderBySteps

class CloneFilter(private val builder: SHMTreeBuilderBySteps) : Filter<Any> {
    override fun accept(obj: Any): Boolean {
        val clone = obj as CloneWrapper

        val steps = builder.cloneFilter

        steps.vGenes?.let { vGene ->
            if (!clone.candidateVJBases.any { vGene.contains(it.geneIds.v) }) return false
        }

        steps.jGenes?.let { jGene ->
            if (!clone.candidateVJBases.any { jGene.contains(it.geneIds.j) }) return false
        }

        if (!steps.accepts(clone.vjBase)) return false

        // With minCount null every clone passes, but a wrapper whose clones list is empty is still
        // rejected.
        if (!clone.clones.any { r -> steps.minCount == null || r.clone.count >= steps.minCount })
            return false

        return true
    }
}
