/*
 * For one group, sums each clone's uniqueTagCount for the last matching tag info in its dataset's
 * list; that is the last by list position, not the highest index. A dataset lacking the type adds
 * 0, and an empty group gives "" rather than "0".
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagType

internal class TagTypeCount(
    private val tagType: TagType,
) : (CalcContext, GroupedClones, Int) -> String {
    override fun invoke(calcContext: CalcContext, groupedClones: GroupedClones, groupIndex: Int): String {
        return groupedClones
            .clonesByGroup[groupIndex]
            .takeIf { it.isNotEmpty() }
            ?.sumOf { cloneWithDatasetId ->
                calcContext.bundle.tagsInfos[cloneWithDatasetId.datasetId]
                    .findLast { it.type == tagType }
                    ?.let { info ->
                        cloneWithDatasetId.clone.uniqueTagCount(info)
                    }
                    ?: 0
            }?.toString()
            ?: ""
    }
}
