package com.fentatro.search

import com.fentatro.core.Range

/** The same boundary at [newPosition]. */
fun TagBoundary.withPosition(newPosition: Int): TagBoundary = TagBoundary.withPosition(this, newPosition)

/** The range between the two fixed edges of the request (both edges must be fixed). */
val SearchRequest<*>.wholeRange: Range get() = toRange()

/** Start of [wholeRange]: the fixed left edge. */
val SearchRequest<*>.wholeRangeFrom: Int get() = leftEdgePosition
