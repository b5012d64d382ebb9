package com.fentatro.search

/**
 * Private fields still take part in generated equals, hashCode and toString.
 */
data class ReadVariantTagInfo(
    private val subPatternId: Int,
    private val tagInfoByVariantId: List<SearchTagRangeInfo>
)
