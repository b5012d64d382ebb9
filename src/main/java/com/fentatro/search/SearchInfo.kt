/*
 * Holds search settings with boundary info keyed by tag name and side, and derives a map from each
 * tag name to its left and right boundaries.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.SearchInfoSerializer
import com.fentatro.mitool.pattern.search.TagBoundaryKey
import com.fentatro.mitool.pattern.syntax.Side

@Serialized(serializer = SearchInfoSerializer::class)
data class SearchInfo(val settings: SearchSettings,
                      val boundaries: Map<TagBoundaryKey, SearchTagBoundaryInfo>) {
    /**
     * Throws if a name lacks either side; for duplicate sides the first entry wins.
     */
    val pairsByName = boundaries.entries
        .groupBy { it.key.name }
        .map {
            Pair(
                it.key,
                SearchTagRangeInfo(
                    it.value.first { entry -> entry.key.side == Side.Left }.value,
                    it.value.first { entry -> entry.key.side == Side.Right }.value
                )
            )
        }
        .toMap()
}
