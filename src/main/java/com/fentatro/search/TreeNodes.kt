package com.fentatro.search

import com.fentatro.valrevo.trees.RootInfo

/** A tree node seen in the data. */
data class ObservedNode(val content: PartInCDR3Base)

/** A tree node worked out from its neighbours. */
data class ReconstructedNode(val content: PartInCDR3Base)

/** A reconstructed node for each root the tree may grow from. */
data class MultiRootsNode(val byRoot: Map<RootInfo, ReconstructedNode>)
