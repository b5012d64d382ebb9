/*
 * Zero-length motif for the end of a sequence, whose boundaries are checked by
 * TagBoundary.checkSorted; withBoundaries builds a new instance instead of changing this one.
 */
package com.fentatro.search

data class PrePSequenceEnd private constructor(private val tagBoundaries: List<TagBoundary>) : ReportingPMotif {
    init {
        TagBoundary.checkSorted(tagBoundaries)
    }

    constructor() : this(emptyList())

    override val length: Int
        get() = 0

    override val boundaries: List<TagBoundary>
        get() = tagBoundaries

    override fun withBoundaries(list: List<TagBoundary>): PrePSequenceEnd {
        return PrePSequenceEnd(list)
    }
}
