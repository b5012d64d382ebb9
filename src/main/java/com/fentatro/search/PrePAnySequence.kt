/*
 * A motif of null length that carries only tag boundaries; construction, including through
 * withBoundaries, fails with IllegalStateException when they are unsorted.
 */
package com.fentatro.search

data class PrePAnySequence(private val tagBoundaries: List<TagBoundary> = emptyList()) : ReportingPMotif {
    init { TagBoundary.checkSorted(tagBoundaries) }

    override val boundaries: List<TagBoundary> get() = tagBoundaries

    override val length: Int? get() = null

    override fun withBoundaries(newBoundaries: List<TagBoundary>): PMotif = PrePAnySequence(newBoundaries)
}
