/*
 * Holds per-root observed and reconstructed nodes.
 */
package com.fentatro.search

import com.fentatro.valrevo.trees.RootInfo

data class ObservedMultiRootsNode(
    val observed: Map<RootInfo, ObservedNode>,
    val reconstructed: Map<RootInfo, ReconstructedNode>
) {
    /**
     * Where a root is in both maps, the reconstructed entry wins, because map plus keeps
     * right-hand values.
     */
    fun toRootsNode() = MultiRootsNode(
        observed.mapValues { ReconstructedNode(it.value.content) } + reconstructed
    )
}
