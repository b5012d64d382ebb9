package com.fentatro.valrevo.trees

import com.fentatro.search.ClusterKey
import com.fentatro.valrevo.basictypes.Clone

/**
 * A clone with the index of the dataset (input file) it comes from; [clusterKey] names the
 * cluster it was put into, if any.
 */
data class CloneWithDatasetId @JvmOverloads constructor(
    val clone: Clone,
    val datasetId: Int,
    val clusterKey: ClusterKey? = null
) {
    /** The dataset index as text, the key datasets are sorted by. */
    fun datasetId(): String = datasetId.toString()

    /** The clone id, equal for the same clone id in different datasets. */
    fun cloneKey(): Int = clone.id
}
