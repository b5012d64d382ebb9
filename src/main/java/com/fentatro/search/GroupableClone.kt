package com.fentatro.search

import io.lorvivel.core.Chains
import com.fentatro.valrevo.basictypes.tag.TagCount
import com.fentatro.valrevo.util.VJPair
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.VDJCGeneId

/**
 * A clone as the cell groupers see it: its cell-level tags, its chain and whether it is
 * functional. Grouping makes copies through [withGroup] and [withCount], so [T] is the clone type
 * itself.
 */
interface GroupableClone<T : GroupableClone<T>> {
    val id: Int
    val tags: TagCount
    val chains: Chains
    val isNonFunctional: Boolean

    /** The best V and J genes. */
    val vjGenes: VJPair<VDJCGeneId>

    /** Whether the sequence of [feature] was assembled. */
    fun hasFeature(feature: GeneFeature): Boolean

    /** Whether [feature] lies inside an assembled feature. */
    fun coversFeature(feature: GeneFeature): Boolean

    /** A copy put into the cell group [group] (-2 dangling, -3 contamination). */
    fun withGroup(group: Int): T

    /** A copy that keeps only the tags of [tags]; its count shrinks in proportion. */
    fun withCount(tags: TagCount): T
}
