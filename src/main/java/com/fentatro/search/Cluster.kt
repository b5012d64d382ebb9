/*
 * Holds one root's clones and precomputes counts of distinct (dataset, clone id) pairs and
 * distinct clone keys, plus the set of non-null cluster keys. excluding builds a new cluster that
 * keeps keyless clones and recomputes every count.
 */
package com.fentatro.search

import com.fentatro.valrevo.trees.CloneWithDatasetId
import com.fentatro.valrevo.trees.RootInfo

internal data class Cluster(
    val rootInfo: RootInfo,
    val clones: List<CloneWithDatasetId>
) {
    val distinctPairCount: Int
    val usedGroups: Set<ClusterKey>

    init {
        distinctPairCount = clones
            .asSequence()
            .map { it.datasetId to it.clone.id }
            .distinct()
            .count()
        usedGroups = clones.asSequence().mapNotNull { it.clusterKey }.toSet()
    }

    val distinctIdCount: Int = clones.asSequence().map { it.cloneKey() }.distinct().count()

    fun excluding(groups: Set<ClusterKey>): Cluster =
        Cluster(rootInfo, clones.filter { it.clusterKey.let { key -> key == null || key !in groups } })
}
