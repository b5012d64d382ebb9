/*
 * Takes an (index, cluster) pair and returns the same index with processCluster's output over the
 * members. If steps is empty, steps.last() throws NoSuchElementException.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.valrevo.trees.SHMTreeBuilderBySteps
import com.fentatro.valrevo.trees.SHMTreeBuilderBySteps.Cluster

class ClusterPairProcessor(private val treeBuilder: SHMTreeBuilderBySteps, private val steps: List<TreeBuildStep>) :
    Processor<Any, Any> {
    override fun process(input: Any): Any {
        (input as Pair<Long, Cluster>).let { (index, cluster) ->
            return index to treeBuilder.processCluster(cluster.members, steps.last().result)
        }
    }
}
