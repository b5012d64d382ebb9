package com.fentatro.search

import com.fentatro.mitool.tag.TagsInfo

/**
 * What an export knows of its inputs: the tags of each dataset (by dataset index), the reports of
 * all inputs, and whether the gene library (for germline sequences) is at hand.
 */
class ExportParameters @JvmOverloads constructor(
    val tagsInfos: List<TagsInfo>,
    val reports: List<Any> = emptyList(),
    val withGeneLibrary: Boolean = true
)
