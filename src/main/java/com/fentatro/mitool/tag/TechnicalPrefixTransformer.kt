/*
 * Keeps only the tags before the first technical tag, cutting both the tag info and every row at
 * that same position.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.Rank

class TechnicalPrefixTransformer(info: TagsInfo): TagTransformer {
    private val technicalIndex = info.indexOfFirst { it.type == TagType.Technical }
    override val outputTagsInfo = info
        .let {
            require(technicalIndex <= it.size)
            TagsInfo(it.sortingLevel, it.tags.subList(0, technicalIndex))
        }

    /**
     * The row is cut at the same index as the tag list, so the output values line up with
     * outputTagsInfo.
     */
    override fun transform(values: Array<Rank?>): Array<Rank?> =
        values.copyOfRange(0, technicalIndex)

    override val report: TagTransformerReport? = null
}
