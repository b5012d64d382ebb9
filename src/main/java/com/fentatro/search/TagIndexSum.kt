/*
 * For each clone, picks the tag of the configured type with the highest index in the clone's
 * dataset and adds clone.uniqueTagCount for it. The tag infos come from calcContext.bundle. A
 * dataset with no such tag adds 0, and an empty list gives "0".
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagType
import com.fentatro.valrevo.trees.CloneWithDatasetId

internal class TagIndexSum(
    private val tagType: TagType,
) : (CalcContext, List<CloneWithDatasetId>) -> String {
    override fun invoke(calcContext: CalcContext, list: List<CloneWithDatasetId>): String =
        list
            .sumOf { cloneWithDatasetId ->
                cloneWithDatasetId.clone.let { clone ->
                    calcContext.bundle.tagsInfos[cloneWithDatasetId.datasetId]
                        .filter { it.type == tagType }
                        .maxByOrNull { it.index }
                        ?.let { clone.uniqueTagCount(it) }
                        ?: 0
                }
            }.toString()
}
