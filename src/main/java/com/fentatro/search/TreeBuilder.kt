package com.fentatro.search

/**
 * Ranks nodes for attaching to a tree: the fewer mutations a node has over all its roots, the
 * earlier it is attached.
 */
class TreeBuilder {
    fun attachmentRank(node: ObservedMultiRootsNode): Int =
        node.observed.values.sumOf { it.content.allMutations().size() }
}
