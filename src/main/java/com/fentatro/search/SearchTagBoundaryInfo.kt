/*
 * Holds an element index and a position as one boundary, serialized through a custom serializer.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.SearchTagBoundaryInfoSerializer

@Serializable(with = SearchTagBoundaryInfoSerializer::class)
data class SearchTagBoundaryInfo(val elementIdx: Int, val position: Int)
