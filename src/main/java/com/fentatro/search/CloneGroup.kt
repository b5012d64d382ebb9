/*
 * Holds one cell group's clones per chain, clone counts per chain, and its read and tag totals.
 */
package com.fentatro.search

import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.tag.TagCount

import io.lorvivel.core.Chains

data class CloneGroup(
        val groupId: Int,
        val clonePairs: Map<Chains, ClonePair>,
        internal val cloneCount: Map<Chains, Int>,
        internal val totalReadsCount: Double,
        internal val totalTagsCount: TagCount
) {
    /**
     * Pairs a chain's primary clone with an optional second clone that may be null.
     */
    data class ClonePair(
            internal val primary: Clone,
            internal val second: Clone?
    )
}
