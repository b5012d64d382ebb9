package com.fentatro.search

/** Names a cluster of clones: the dataset it was made in and its number there. */
data class ClusterKey(val datasetId: Int, val index: Int)
