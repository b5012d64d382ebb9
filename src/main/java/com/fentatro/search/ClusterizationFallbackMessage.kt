/*
 * Builds the log text for clones too interconnected for Bron–Kerbosch, naming the fallback
 * algorithm's class. The algorithm must be BronKerboschWithFallback, or the cast throws when the
 * text is built.
 */
package com.fentatro.search

import com.fentatro.valrevo.trees.CloneWithDatasetId
import com.fentatro.valrevo.trees.CommandFindShmTreesParams

internal class ClusterizationFallbackMessage(
    private val describer: (List<CloneWithDatasetId>) -> String,
    private val algorithm: CommandFindShmTreesParams.ClusterizationAlgorithm
) : (List<CloneWithDatasetId>) -> String {
    override fun invoke(cloneVertexes: List<CloneWithDatasetId>): String =
        "Clones in ${describer(cloneVertexes)} is too interconnected, fallback from BronKerbosch to ${(algorithm as CommandFindShmTreesParams.ClusterizationAlgorithm.BronKerboschWithFallback).fallback.javaClass.simpleName}. Source count is ${cloneVertexes.size}"
}
