/*
 * Defines a base for clone assemblers: it decides which clones can be assembled and pulls cell-tag
 * keys out of assembling features, while subclasses do the merging and build the report.
 */
package com.fentatro.qc

import com.fentatro.valrevo.basictypes.tag.TagInfo
import com.fentatro.valrevo.basictypes.tag.TagType
import com.fentatro.valrevo.basictypes.tag.TagsInfo
import com.fentatro.valrevo.clonegrouping.CloneGrouperReport
import com.fentatro.util.CanReportProgressAndStage

import io.lorvivel.core.GeneFeature

abstract class CloneAssemblerBase<Clone : Clonotype<Clone>>(
    private val tagsInfo: TagsInfo,
    private val assembleFeatures: Array<GeneFeature>
) : CanReportProgressAndStage {
    /**
     * Collected once at construction, so the order of these tags sets the order of the values that
     * extractTagValues returns.
     */
    private val cellTags: List<TagInfo> = tagsInfo.allTagsOfType(TagType.Cell)

    abstract fun assemble(clones: List<Clone>): List<Clone>

    abstract fun report(): CloneGrouperReport

    // A clone qualifies if it has CDR3 or covers at least one of the assembling features
    fun isAssemblable(clone: Clone): Boolean =
        clone.hasFeature(GeneFeature.CDR3) || assembleFeatures.any { clone.coversFeature(it) }

    /**
     * Looks up feature.values by each cell tag's index, so values needs an entry at every such
     * index. With no cell tags, the result is an empty list.
     */
    fun extractTagValues(feature: AssemblingFeature): List<TagValue> =
        cellTags.map { feature.values[it.index] }.map { it.extractKey() }.toList()

    companion object
}
