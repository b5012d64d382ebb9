package com.fentatro.search

import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.valrevo.clonegrouping.CloneGrouperReport
import io.lorvivel.core.GeneFeature

/**
 * Puts clones into cell groups. A cell is told by the tags up to the last cell tag of
 * [tagsInfo]; [assembleFeatures] are the features the clones were assembled by.
 */
abstract class CloneGrouperBase<T : GroupableClone<T>>(
    protected val tagsInfo: TagsInfo,
    protected val assembleFeatures: Array<GeneFeature>
) {
    /** Number of leading tags that name a cell. */
    private val cellDepth: Int = tagsInfo.getDepthFor(TagType.Cell)

    /** The clones, each copied with its group id (a clone in several groups is split). */
    abstract fun groupClones(list: List<T>): List<T>

    abstract fun buildReport(): CloneGrouperReport

    /** Whether the clone has CDR3 or covers one of [assembleFeatures]. */
    protected fun isAssemblable(clone: T): Boolean =
        clone.hasFeature(GeneFeature.CDR3) || assembleFeatures.any { clone.coversFeature(it) }

    /** The cell barcode of the tuple: its tags up to the last cell tag. */
    protected fun TagTuple.groupId(): List<Rank> = values.take(cellDepth)
}
