package com.fentatro.search

import com.fentatro.valrevo.trees.BuildSHMTreeStep
import com.fentatro.valrevo.trees.SHMTreeBuilderBySteps

/**
 * A step as it runs over all clusters: [accumulator] gathers the clusters' decisions; once every
 * cluster went through, [finish] makes them the [result] later steps start from.
 */
class TreeBuildStep(val step: BuildSHMTreeStep) {
    val accumulator = SHMTreeBuilderBySteps.Decisions()

    var result: SHMTreeBuilderBySteps.Decisions? = null
        private set

    fun finish() {
        result = accumulator
    }
}
