/*
 * Applies one tree-building step to each cluster's members. It passes the shared seen set, the
 * first step's result (or null when there is no first step) and the last step's accumulator.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.valrevo.trees.BuildSHMTreeStep
import com.fentatro.valrevo.trees.SHMTreeBuilderBySteps
import com.fentatro.valrevo.trees.SHMTreeBuilderBySteps.Cluster

class ClusterBuildProcessor(
    private val treeBuilder: SHMTreeBuilderBySteps, private val step: BuildSHMTreeStep,
    private val seen: Set<CloneOrFoundAncestor>, private val firstStep: TreeBuildStep?, private val lastStep: TreeBuildStep
) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        (input as Cluster).let { cluster ->
            treeBuilder.applyStep(
                cluster.members, step,
                seen, firstStep?.result, lastStep.accumulator
            )
            // The result lives in the accumulator, so only Unit flows downstream.
            return Unit
        }
    }
}
