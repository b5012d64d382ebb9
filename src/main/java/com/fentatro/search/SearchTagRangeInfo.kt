/*
 * Pairs the left and right boundary info and serializes them through a custom serializer.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.SearchTagInfoSerializer

@Serializable(with = SearchTagInfoSerializer::class)
data class SearchTagRangeInfo(val left: SearchTagBoundaryInfo, val right: SearchTagBoundaryInfo)
