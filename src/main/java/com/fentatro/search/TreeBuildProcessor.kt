package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.Processor
import cc.redberry.pipe.util.asOutputPort
import com.fentatro.valrevo.trees.CloneWithDatasetId
import com.fentatro.valrevo.trees.CloneWrapper
import com.fentatro.valrevo.trees.VJBase

/**
 * Expands one group of clones into one CloneWrapper per candidate VJ pair. It chooses a main clone
 * and builds a VJBase from it for each pair. Each wrapper gets the whole clone list, its own base
 * and the full list of bases.
 */
class TreeBuildProcessor : Processor<Any, OutputPort<CloneWrapper>> {
    /**
     * The unchecked cast fails only if the input is not a List; element types are not checked
     * here.
     */
    override fun process(input: Any): OutputPort<CloneWrapper> =
        (input as List<CloneWithDatasetId>).let { clones ->
            val root = CloneWrapper.chooseMainClone(clones.map { it.clone })
            val baseVJs = VJBase.candidateVJPairs(clones.map { it.clone })
            val roots = baseVJs.map { base ->
                VJBase.create(root, base)
            }
            roots.map {
                CloneWrapper(clones, it, roots)
            }
        }.asOutputPort()
}
