/*
 * Orders nodes by the TreeBuilder's attachmentRank, lowest first, computing both ranks on every
 * comparison.
 */
package com.fentatro.search

import kotlin.comparisons.compareValues

class NodeScoreComparator<T>(private val scorer: TreeBuilder) : Comparator<ObservedMultiRootsNode> {
    override fun compare(o1: ObservedMultiRootsNode, o2: ObservedMultiRootsNode) =
        compareValues(scorer.attachmentRank(o1), scorer.attachmentRank(o2))
}
