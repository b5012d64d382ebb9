/*
 * Groups a sub-pattern id with a list of tag range info entries.
 */
package com.fentatro.search

data class ReadVariantTagInfo(
    val subPatternId: Int,
    val tagInfoByVariantId: List<SearchTagRangeInfo>
)
