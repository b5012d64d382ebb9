package com.fentatro.valrevo.trees

/** Parameters of building SHM trees: how clones are split into clusters. */
class CommandFindShmTreesParams(val clusterizationAlgorithm: ClusterizationAlgorithm) {
    /** How clones are put together into clusters that trees are built from. */
    interface ClusterizationAlgorithm {
        /** Maximal cliques; a cluster too interconnected for them is done by [fallback]. */
        data class BronKerboschWithFallback(val fallback: ClusterizationAlgorithm) : ClusterizationAlgorithm
    }
}
