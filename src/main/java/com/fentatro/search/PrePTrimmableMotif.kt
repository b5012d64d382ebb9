/*
 * Motif string paired with a trimming side and tag boundaries checked by TagBoundary.checkSorted;
 * length is always null, and withBoundaries rebuilds it with the same motif and side but a new
 * list.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.syntax.Side

data class PrePTrimmableMotif private constructor(
    val motif: String,
    val trimmingSide: Side,
    private val tagBoundaries: List<TagBoundary>
) : ReportingPMotif {
    init {
        TagBoundary.checkSorted(tagBoundaries)
    }

    constructor(motif: String, trimmingSide: Side) : this(motif, trimmingSide, emptyList())

    override val length: Int?
        get() = null

    override val boundaries: List<TagBoundary>
        get() = tagBoundaries

    override fun withBoundaries(list: List<TagBoundary>): PrePTrimmableMotif {
        return PrePTrimmableMotif(motif, trimmingSide, list)
    }
}
