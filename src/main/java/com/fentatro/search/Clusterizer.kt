package com.fentatro.search

import com.fentatro.valrevo.trees.CommandFindShmTreesParams
import com.fentatro.valrevo.util.VJPair

/** The pieces clone clustering is made of: pair tests and the single-linkage algorithm. */
object Clusterizer {
    /** Whether two elements may be put in one cluster. */
    fun interface PairFilter<T> {
        fun test(first: T, second: T): Boolean
    }

    /** A test of two clone regions both cut at the V and J points [vj]. */
    abstract class PairRule {
        abstract fun accepts(first: CloneRegion, second: CloneRegion, vj: VJPair<Int>): Boolean
    }

    /** Joins clones linked by any accepted pair, up to [maxComparisons] pair tests. */
    data class SingleLinkage(val maxComparisons: Long) : CommandFindShmTreesParams.ClusterizationAlgorithm
}
